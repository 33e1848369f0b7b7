/*
 * Builds the receipt preview step: it shows the queued receipt's images, crops each image file
 * once, and collects the total amount the user enters. onCreateView does all of this in order: it
 * binds the amount control and the send button, calls validateAmount, then decodes, crops, saves
 * and shows every image. The host activity must be LPReceiptCaptureActivity, which supplies the
 * queued receipt, the header and bottom sizes used for cropping, and the looksGood step that
 * follows sending. The flag written in onSaveInstanceState stops a rebuilt view from cropping the
 * stored files a second time.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LPReceiptPreviewFragment extends ConduitFragment {
	private LinearLayout mPreviewContainer;
	private ScrollView mAmountScrollView;
	private ScrollView mReceiptContainerScrollView;
	private List<String> previewFileNames;
	private InputTextControl mAmountControl;
	private TextView mSendReceiptButton;
	
	/**
	 * Translation keys, resolved through Utils.Strings, not text shown as it stands.
	 */
	private static final String LMS_AMOUNT_TITLE = "{$LoyaltyProgramReceiptTotal}";
	private static final String LMS_AMOUNT_CAPTION = "{$LoyaltyProgramReceiptTotalHint}";
	
	private static final String LMS_SEND = "{$LoyaltyProgramSend}";
	
	/**
	 * Bundle key read in onCreateView and written by onSaveInstanceState.
	 */
	private static final String CROPPED_KEY = "cropped";
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		int layoutId = rtl ? R.layout.loyalty_program_receipt_preview_rtl
				: R.layout.loyalty_program_receipt_preview;
		ViewGroup root = (ViewGroup) inflater.inflate(layoutId, container, false);
		
		TextView label = (TextView) root.findViewById(R.id.amount_title);
		Utils.Strings.setTranslatedString(label, LMS_AMOUNT_TITLE, null);
		
		
		String amountCaption = 	Utils.Strings.getTranslatedText(LMS_AMOUNT_CAPTION, null);
		// The control is already in the layout under R.id.amount_control; buildControl only
		// configures it as a mandatory decimal field.
		mAmountControl = (InputTextControl) buildControl(true, amountCaption, inflater, rtl, root, R.id.amount_control);
		mAmountControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {
			// Kept per listener, so the amount-entered event is sent once each time this view is
			// created, not on every keystroke.
			private boolean mAnalyticsSent = false;
			@Override
			public void afterTextChanged(String text) {
				validateAmount();
				if (!mAnalyticsSent) {
					Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.amount_entered", "frequentbuyer.scanreciept",  null, false);						
					mAnalyticsSent = true;
				}
			}
		});
		
		ImageView zigzag = (ImageView)root.findViewById(R.id.zigzag);
		// The zigzag edge is tinted with the same colour tag as the container background so it
		// blends into it.
		int colorForTag = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_bg", "default");
		zigzag.setColorFilter(colorForTag);
		
		mSendReceiptButton = (TextView) root.findViewById(R.id.looks_good_button);
		Utils.Strings.setTranslatedString(mSendReceiptButton, LMS_SEND, null);
		mSendReceiptButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.sendreciept_click", "frequentbuyer.scanreciept",  null, false);
				
				// A lone "." is rejected because Double.parseDouble(".") throws; other text that
				// does not parse is caught below, so the amount stays unset and looksGood is not
				// called.
				String amount = mAmountControl.getSelectedText();
				if (amount != null && amount.length() > 0 && !amount.equals(".")) {
					try {
						double amountDouble = Double.parseDouble(amount);
						getQueuedReceipt().setAmount(amountDouble);
						LPReceiptCaptureActivity activity = (LPReceiptCaptureActivity)getActivity();
						activity.looksGood();
					} catch (Exception e) {
					}
				}
			}
		});
		
		// Called once here so the button starts dimmed while the mandatory field is still empty;
		// it must follow the assignment of mSendReceiptButton, which validateAmount uses.
		validateAmount();
		
		LPQueuedReceipt queuedReceipt = getQueuedReceipt();
		previewFileNames = queuedReceipt.getImages();
		
		mPreviewContainer = (LinearLayout) root.findViewById(R.id.receipt_preview_container);
		
		int size = previewFileNames.size();
		// The label carries the number of captured images, such as "3".
		Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.approvescaning_click", "frequentbuyer.scanreciept",  String.valueOf(size), false);
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		// Without this flag each rebuild would crop the already overwritten files again and lose
		// more rows every time.
		boolean cropped = savedInstanceState != null && savedInstanceState.getBoolean(CROPPED_KEY);
		for (int i = 0; i < size; ++i) {
			final String fileName = previewFileNames.get(i);
			// Each stored image is decoded at its stored pixel size, cropped, written back over
			// the same file and shown here; a view rebuilt from saved state shows the files as
			// they were cropped the first time.
			ImageView adjustViewHeightImageView = new ImageView(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			adjustViewHeightImageView.setAdjustViewBounds(true);
			adjustViewHeightImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding without density scaling keeps the crop offsets below in the file's own
			// pixels.
			options.inScaled = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bm = BitmapFactory.decodeFile(fileName,options);
			int y = ((LPReceiptCaptureActivity)getActivity()).getSizeHeader();
			int bottomMargin = ((LPReceiptCaptureActivity)getActivity()).getSizeButtomView();
			// Example: a 1000-pixel-high image with header 100 and bottom size 150 gives newHeight
			// 850, so the first image keeps rows 100 to 949 and each later image keeps rows 150 to
			// 999.
			int newHeight = bm.getHeight()-bottomMargin;
			

			// With no density set, the bitmap is not rescaled for the screen density when it is
			// drawn.
			bm.setDensity(Bitmap.DENSITY_NONE);
			// Crop the captured frame (header on the first image, bottom margin on the others) and overwrite the file
			if (!cropped) {
				if(i==0)
					bm = Bitmap.createBitmap(bm , 0, y, bm.getWidth(), newHeight);
				else
					bm = Bitmap.createBitmap(bm ,0,bottomMargin, bm.getWidth(), newHeight);
				
				// The crop is saved over the source file, so the receipt's image list later points
				// at the cropped JPEGs.
				saveBitmapToFile(bm,fileName);
			}

			adjustViewHeightImageView.setImageBitmap(bm);			
			mPreviewContainer.addView(adjustViewHeightImageView, layoutParams);
			bitmaps.add(bm);
		}
		LayoutApplier.getInstance().applyColors(root);
		
		return root;
	}

	/**
	 * Runs on every text change and once at creation; an invalid amount leaves the button at 35%
	 * opacity and disabled, so clicks are ignored.
	 */
	public void validateAmount() {
		boolean valid = mAmountControl.isValid(false);
		
		float alpha = valid ? 1.0f : 0.35f;
		mSendReceiptButton.setAlpha(alpha);
		mSendReceiptButton.setEnabled(valid);	
	}

	private  LPQueuedReceipt getQueuedReceipt() {
		// The cast throws ClassCastException if this fragment is hosted by any other activity.
		return ((LPReceiptCaptureActivity)getActivity()).getQueuedReceipt();
	}
	private  Bitmap combineImageIntoOne(ArrayList<Bitmap> bitmap)
    {
        int w = 0, h = 0;
        for(int i = 0; i < bitmap.size(); i++)
        {
            if(i < bitmap.size() - 1)
            {
                if(bitmap.get(i).getWidth() > bitmap.get(i+1).getWidth())
                    w = bitmap.get(i).getWidth();
                else
                    w = bitmap.get(i+1).getWidth();
            }
            h += bitmap.get(i).getHeight();
        }

        Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas combineImage = new Canvas(temp);
        int top = 0;
        for(int i = 0; i < bitmap.size(); i++)
        {
        	Utils.Log.d(getClass().getName(), "Combine: "+i+"/"+bitmap.size()+""+1);
        	if(i == 0)
        		top = 0;
        	else
        		top += bitmap.get(i).getHeight();
            combineImage.drawBitmap(bitmap.get(i), 0, top, null);
        }
        return temp;
    }
	/**
	 * Subtype, mandatory flag and caption are set before createControl is called with the inflater
	 * and RTL flag.
	 */
	private IControl buildControl(boolean mandatory, String caption,LayoutInflater inflater, boolean rtl, View root,
			int viewId) {
		IControl control = (IControl) root.findViewById(viewId);
		control.setSubType(IControl.SubType.NUMBER_DECIMAL);
		control.setMandatory(mandatory);
		control.setCaption(caption);
		control.createControl(inflater, rtl);
		return control;
	}
	/**
	 * Writes JPEG at quality 80, replacing the file's contents; a failure is only logged, and the
	 * preview still shows the in-memory bitmap.
	 */
	public void saveBitmapToFile(Bitmap bitmap, String f) {
		File file = new File(f);
		OutputStream os;
		try {
			os = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
			os.close();
		} catch (Exception e) {
			Utils.Log.e(getClass().getName(),"Failed to save image");
		}
    }
	@Override
	public void onResume() {
		super.onResume();
		// Sent on each resume, so returning to this screen counts as another screen view.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.receiptenteramount_screen");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The stored images were cropped when this view was built.
		outState.putBoolean(CROPPED_KEY, true);
	}
	
	private void addScrollListener(final EditText editText) {
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editText.postDelayed(new Runnable() {
						@Override
						public void run() {
							int scrollToY = mAmountScrollView.getBottom() + 10;
							Utils.Log.d(getClass().getName(), "scrollToY: "+scrollToY);
							mAmountScrollView.scrollTo(0, scrollToY);
						}
					}, 30);
				}
			}
		});
	}
}
