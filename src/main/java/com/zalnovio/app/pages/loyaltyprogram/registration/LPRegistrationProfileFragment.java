/*
 * Builds the loyalty program profile step, where the user enters a mandatory name and an optional
 * birthday before registering. displayViews creates both controls through buildControl, which
 * stores them in mControls; validateFields then enables the footer button only while every stored
 * control is valid. A footer click runs registerProfile, which copies the entered values into the
 * controller's registration details, saves them and sends the registration request. On success the
 * main loyalty screen opens; on failure a centred toast appears. displayViews must run first,
 * because validateFields and registerProfile use the footer and controls it assigns.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.controls.DateControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class LPRegistrationProfileFragment extends LPBaseFragment{
	
	/**
	 * Keys resolved through Utils.Strings together with the controller's override translation;
	 * LMS_ACTION_UNAVAILABLE also supplies the failure analytics label in registerProfile.
	 */
	public static final String LMS_ACTION_UNAVAILABLE = "{$LoyaltyProgramActionUnavailable}";
	public static final String LMS_DATE = "{$LoyaltyProgramDate}";
	private static final String LMS_TITLE_KEY = "{$LoyaltySetYourProfile}"; 
	private static final String LMS_NAME = "{$LoyaltyProgramName}";
	private static final String LMS_NAME_HINT = "{$LoyaltyProgramNameHint}";
	private static final String LMS_BIRTHDAY = "{$LoyaltyProgramBirthday}";
	
	private InputTextControl mNameControl;
	private DateControl mDateControl;
	/**
	 * Holds each control built by buildControl, in build order (name, then birthday), so that
	 * validateFields can check them all.
	 */
	private ArrayList<IControl> mControls = new ArrayList<IControl>();
	private LPFooterLayout mFooterLayout;
	private ScrollView mScrollView;
	
	//Set to true once the main fragment is being opened after a successful registration
	private boolean mOpeningMainFragment = false; 
	
	/**
	 * Receives touches only from the name field's touch listener. It reacts only to a single tap
	 * that is not part of a double tap, and then scrolls the name field into view.
	 */
	private final GestureDetector mTapGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	if (mNameControl != null && mNameControl.getEditText() != null) {
        		scrollToBottomOfView(mNameControl.getEditText());
			}
        	return super.onSingleTapConfirmed(e);
        }
	});

	public LPRegistrationProfileFragment(ILPController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutId(boolean rtl) {
		return rtl ? R.layout.loyalty_program_profile_rtl : R.layout.loyalty_program_profile;
	}

	@Override
	protected void displayViews(View root, LayoutInflater inflater,	boolean rtl) {
		mScrollView = (ScrollView)root.findViewById(R.id.scroll_view);
		JSONObject overrideTranslation = mController.getFeedOverrideTranslation();
		
		//Set title
		TextView titleView = (TextView) root.findViewById(R.id.title);
		Utils.Strings.setTranslatedString(titleView, LMS_TITLE_KEY,
				overrideTranslation);
		
		//Set Name
		TextView nameTitleView = (TextView) root.findViewById(R.id.name_title);		
		setMandatoryText(rtl, nameTitleView, LMS_NAME);		
		
		String nameCaption = Utils.Strings.getTranslatedText(LMS_NAME_HINT, overrideTranslation);
		mNameControl = (InputTextControl)buildControl(true, nameCaption, inflater, rtl, root, R.id.name_control);
		final EditText editText = mNameControl.getEditText();
		// The listener passes each event to the gesture detector and returns false, so the
		// EditText still handles the touch itself (focus, cursor) and the detector only watches.
		mNameControl.getEditText().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				  mTapGestureDetector.onTouchEvent(event);
				return false;
			}
		});
			
		mNameControl.setOnTextEditListener(new InputTextControl.OnTextEditListener() {
			// The flag belongs to this listener instance, so name_add analytics goes out once per
			// displayViews call, while validateFields runs on every text change.
			private boolean mAnalyticsSent = false;

			@Override
			public void afterTextChanged(String text) {
				validateFields();
				
				if (!mAnalyticsSent) {
					Utils.Usages.sendAnalytics("frequentbuyer.profile.name_add",
							"frequentbuyer.profile", null, false);
					
					mAnalyticsSent = true;
				}
			}
		});
		
		//Set birthday
		TextView birthDayTitleView = (TextView) root.findViewById(R.id.birthday_title);
		Utils.Strings.setTranslatedString(birthDayTitleView, LMS_BIRTHDAY,
				overrideTranslation);
		String dateCaption = Utils.Strings.getTranslatedText(LMS_DATE, overrideTranslation, null);
		mDateControl = (DateControl)buildControl(false, dateCaption, inflater, rtl, root, R.id.birthday_date_control);
		// The caption doubles as the text shown before any date is picked.
		mDateControl.setDefaultSelectionText(dateCaption);
		//Set date max value to today
		mDateControl.setMaxDate(new GregorianCalendar().getTimeInMillis());
		mDateControl.setOnClickListener(new View.OnClickListener() {
			private boolean mAnalyticsSent = false;

			@Override
			public void onClick(View v) {
				if (!mAnalyticsSent) {
					Utils.Usages.sendAnalytics("frequentbuyer.profile.bday_add",
							"frequentbuyer.profile", null, false);
					
					mAnalyticsSent = true;
				}
			}
		});
		
		//Set footer
		mFooterLayout = (LPFooterLayout)root.findViewById(R.id.loyalty_program_footer_layout);
		mFooterLayout.setFragmentType(ILPController.FragmentType.PROFILE);
		mFooterLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				registerProfile();
			}
		});
		
		// Runs once before any edit, so the footer's enabled state matches the controls' initial
		// validity.
		validateFields();
		// The name field takes focus but the keyboard is hidden straight away; it appears only
		// when the user taps the field.
		editText.requestFocus();
		Utils.Keyboard.hideKeyBoard(getActivity(), editText);
	}
	
	
	/**
	 * Validate all the mandatory fields. If all the mandatory controls are
	 * valid enable the main action. else disable it.
	 */
	private void validateFields() {
		boolean isValid = true;

		// There is no early exit: isValid(false) is called on every control even after one has
		// failed.
		for (IControl control : mControls) {
			if (!control.isValid(false)) {
				isValid = false;
			}
		}

		//Enable/disable next button based on the validity of the controls
		mFooterLayout.setEnabled(isValid);
	}
	
	/**
	 * Save the entered details and send the register profile request.
	 * Successful registration leads to the Main screen.
	 */
	private void registerProfile() {
		mFooterLayout.sendUsage();
		
		String name = mNameControl.getSelectedText();
		// When this returns null nothing is written, so any birthday already held in the
		// registration details is kept.
		String selectedDate = mDateControl.getSelectedDateFormatted(LPRegistrationDetails.BIRTHDAY_FORMAT);
		
		LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
		registrationDetails.setName(name);
		
		if (selectedDate != null) {
			registrationDetails.setBirthday(selectedDate);
		}
		// The details are saved before the request and saved again in success, so the entered
		// values persist even if the request fails.
		mController.saveRegistrationDetails();
		
		mController.registerProfile(new CallBack<JSONObject>() {
			
			@Override
			public void success(JSONObject result) {
				mController.saveRegistrationDetails();
				Utils.Keyboard.hideKeyBoard(getActivity(), null);
				
				Utils.Usages.sendAnalytics("frequentbuyer.profile.done_click.success",
						"frequentbuyer.profile", null, false);
				
				mOpeningMainFragment = true;
				mController.openNextFragment(getActivity(), ILPController.FragmentType.MAIN, true, true);			
			}
			
			@Override
			public void fail(String errorMsg) {				
				// The analytics label is whatever key name getLMSKeyName returns, with every
				// "LoyaltyProgram" removed. For example, a returned
				// "LoyaltyProgramActionUnavailable" becomes "ActionUnavailable".
				String value = Utils.Strings.getLMSKeyName(LMS_ACTION_UNAVAILABLE);
				value = value.replace("LoyaltyProgram", "");
				
				Utils.Usages.sendAnalytics("frequentbuyer.profile.done_click.fail", "frequentbuyer.profile", value, false);
				Toast toast = Utils.Toasts.makeCenterToast(getActivity(),
						Utils.Strings
								.getTranslatedText(
										LMS_ACTION_UNAVAILABLE,
										mController
												.getFeedOverrideTranslation()), Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	/**
	 * Set a title with the text: title + mandatory suffix
	 * 
	 * @param rtl
	 *            (Support RTL)
	 * @param view
	 *            - View to set the text on
	 * @param lmsKey
	 *            - Lms key for the title
	 * @return the translated text
	 */
	private String setMandatoryText(boolean rtl, TextView view, String lmsKey) {
		String translatedText = Utils.Strings.getTranslatedText(lmsKey,
				mController.getFeedOverrideTranslation(), null);

		if (!Utils.Strings.isBlankString(translatedText)) {
			// The asterisk goes on the reading-start side: "Name" becomes "Name *" for
			// left-to-right and "* Name" for RTL. A blank translation leaves the view's text
			// unchanged, but it is still returned.
			view.setText(rtl ? "* " + translatedText : translatedText + " *");
		}

		return translatedText;
	}

	/**
	 * Default creation of a control
	 * 
	 * @param isManadatory
	 *            - Is control mandatory
	 * @param caption
	 *            - Caption of the control
	 * @param inflater
	 *            - Inflater used to create the control
	 * @param isRTL
	 *            - RTL layout
	 * @param root
	 *            - The view containing the control
	 * @param controlId
	 *            - Id of the control as defined in the xml
	 * @return the created control
	 */
	private IControl buildControl(boolean isManadatory, String caption, LayoutInflater inflater, boolean isRTL, View root, int controlId) {
		// The view with controlId must implement IControl. It is configured with mandatory flag,
		// caption and override translation before createControl, then added to mControls so
		// validation covers it.
		IControl control = (IControl) root.findViewById(controlId);
		control.setMandatory(isManadatory);
		control.setCaption(caption);
		control.setOverrideTranslation(mController.getFeedOverrideTranslation());
		control.createControl(inflater, isRTL);
		mControls.add(control);
		return control;
	}
	
	private void scrollToBottomOfView(final View view) {

		// A zero delay still posts the scroll to the view's message queue, so it runs after the
		// current touch handling returns rather than inside it.
		view.postDelayed(new Runnable() {
			
			@Override
			public void run() {

				if (view != null && mScrollView != null) {
					// getBottom is measured in the parent's coordinates, so the scroll lands on
					// the field's lower edge only when that parent is the scroll view's content.
					int scrollToY = view.getBottom();
					mScrollView.scrollTo(0, scrollToY);
				}
			}
		}, 0);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, not just the first display.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.profile_screen");
	}
}
