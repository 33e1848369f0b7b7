/*
 * Shared base for loyalty registration screens: it builds the common gift-card header, and each
 * subclass supplies its own layout and body. onCreateView inflates the layout returned by
 * getLayoutId for the current RTL setting and tints the zigzag edge. It then loads the card image
 * and title colour from the program profile and fades the title in. Only after that does it call
 * displayViews and apply theme colours to the whole tree. Every subclass layout must contain the
 * zigzag, gifts, gift_card and gift_card_title ids, because they are looked up without null
 * checks.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.utils.ImageLoader;

import org.json.JSONObject;

public abstract class LPBaseFragment extends ConduitFragment{
	/**
	 * Set in the constructor and read in onCreateView and getFeedOverrideTranslation.
	 */
	protected ILPController mController;
	protected View mGiftIconsView;
	protected TextView mGiftCardTitleView; 
	protected ImageView mGiftCardView;
	
	private ImageView mZigzagView;
	
	public LPBaseFragment(ILPController controller) {
		mController = controller;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		boolean rtl =  Injector.getInstance().inject(IAppData.class).isRtl();
		
		int layoutId = getLayoutId(rtl);
		View root = inflater.inflate(layoutId, container, false);
		
		mZigzagView = (ImageView)root.findViewById(R.id.zigzag);
		int colorForTag = LayoutApplier.getInstance().getColorForTag("clr_contTypeA_bg", "default");
		mZigzagView.setColorFilter(colorForTag);
		// INVISIBLE rather than GONE, so tablets keep the space the zigzag takes up.
		if (DeviceSettings.isTablet())
			mZigzagView.setVisibility(View.INVISIBLE);
		
		mGiftIconsView = root.findViewById(R.id.gifts);
		LPProfile programProfile = mController.getIPageData().getProgramProfile();
		
		mGiftCardView = (ImageView)root.findViewById(R.id.gift_card);
		// White is used when there is no program profile.
		String textColor = "#FFFFFF";
		if (programProfile != null) {
			String cardImageUrl = programProfile.getCardImageUrl();
			if (!Utils.Strings.isBlankString(cardImageUrl)) {
				AQuery query = new AQuery(mGiftCardView);				
				Bitmap preset = ((BitmapDrawable) mGiftCardView.getResources().getDrawable(R.drawable.card_placeholder)).getBitmap();
				// AQuery caches the image in memory and on file, loads it at target width 399,
				// shows the placeholder bitmap while it loads, falls back to the placeholder
				// resource, and fades in network loads.
				query.image(cardImageUrl, true, true, 399, R.drawable.card_placeholder, preset, AQuery.FADE_IN_NETWORK);
			}
			else
				 ImageLoader.getInstance().loadImage(mGiftCardView, R.drawable.card_placeholder, false);
			// The profile's colour must be a string that Color.parseColor accepts, such as
			// "#RRGGBB"; otherwise the call below throws.
			textColor = programProfile.getTextColor();
		}
		
		mGiftCardTitleView = (TextView)root.findViewById(R.id.gift_card_title);
		mGiftCardTitleView.setTextColor(Color.parseColor(textColor));
		Animation fadeIndAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in);
		mGiftCardTitleView.startAnimation(fadeIndAnimation);
		
		// Runs after the shared views are bound, so subclasses can use the gift fields;
		// applyColors follows so the views a subclass adds are themed too.
		displayViews(root, inflater, rtl);
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
	
	protected JSONObject getFeedOverrideTranslation() {
		// Delegates to the controller so that subclasses need no direct access to it.
		return mController.getFeedOverrideTranslation();
	}
	
	protected abstract int getLayoutId(boolean rtl);
	protected abstract void displayViews(View root, LayoutInflater inflater, boolean rtl);

}
