/*
 * Builds the phone registration screen from its layout: two mandatory fields using the phone
 * keyboard and a footer that sends the code request. Every edit runs validateFields, which enables
 * the footer only when both fields pass and no request is in flight. A click stores the phone in
 * the controller's registration details and asks the controller for a code. On success it
 * registers an LPSmsHandler for the SMS numbers in the reply, the code that handler extracts is
 * verified, and a verified code opens the PROFILE fragment. Failures send an analytics event and
 * show a translated toast. The SMS receiver is dropped after a verified code, on a new request and
 * when the view is destroyed.
 */
package com.zalnovio.app.pages.loyaltyprogram.registration;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;
import com.zalnovio.app.pages.loyaltyprogram.LPFooterLayout;
import com.zalnovio.app.pages.loyaltyprogram.LPSmsHandler;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone registration: the customer enters a country code and a phone number, the server sends a
 * code by SMS, the code read from the SMS is verified and the profile screen opens.
 */
public class LPPhoneRegistrationFragment extends LPBaseFragment {

	private static final String LMS_TITLE_KEY = "{$LoyaltyProgramPhoneTitle}";
	private static final String LMS_PHONE_NUMBER = "{$LoyaltyProgramPhoneNumber}";
	private static final String LMS_COUNTRY_CODE_HINT = "{$LoyaltyProgramCountryCodeHint}";
	private static final String LMS_PHONE_NUMBER_HINT = "{$LoyaltyProgramPhoneNumberHint}";
	private static final String LMS_CODE_REFUSED = "{$LoyaltyProgramPhoneCodeRefused}";

	/**
	 * Prefix of every event name here; for example the phone field's first edit is reported as
	 * "frequentbuyer.phone.number_add".
	 */
	private static final String ANALYTICS_CATEGORY = "frequentbuyer.phone";

	private InputTextControl mCountryCodeControl;
	private InputTextControl mPhoneNumberControl;
	/**
	 * The controls that validateFields checks; buildControl adds to it, and displayViews empties
	 * it before building new ones.
	 */
	private ArrayList<IControl> mControls = new ArrayList<IControl>();
	private LPFooterLayout mFooterLayout;

	private LPSmsHandler mSmsHandler;
	/**
	 * The context the receiver was registered with, kept so unregistering uses that same one
	 * later.
	 */
	private Context mSmsContext;
	/**
	 * True while a code request is in flight; validateFields keeps the footer disabled for as long
	 * as it is set.
	 */
	private boolean mRequestPending = false;

	public LPPhoneRegistrationFragment(ILPController controller) {
		super(controller);
	}

	@Override
	protected int getLayoutId(boolean rtl) {
		return rtl ? R.layout.loyalty_program_phone_registration_rtl : R.layout.loyalty_program_phone_registration;
	}

	@Override
	protected void displayViews(View root, LayoutInflater inflater, boolean rtl) {
		JSONObject overrideTranslation = mController.getFeedOverrideTranslation();
		// A rebuilt view brings new controls; the old ones are no longer validated.
		mControls.clear();

		//Set title
		TextView titleView = (TextView) root.findViewById(R.id.title);
		Utils.Strings.setTranslatedString(titleView, LMS_TITLE_KEY, overrideTranslation);

		//Set phone
		TextView phoneTitleView = (TextView) root.findViewById(R.id.loyalty_program_phone_title);
		// The phone title shows the mandatory star, matching the two fields that buildControl
		// marks mandatory.
		setMandatoryText(rtl, phoneTitleView, LMS_PHONE_NUMBER);

		String countryCodeCaption = Utils.Strings.getTranslatedText(LMS_COUNTRY_CODE_HINT, overrideTranslation);
		mCountryCodeControl = (InputTextControl) buildControl(countryCodeCaption, inflater, rtl, root,
				R.id.loyalty_program_phone_country_code_control);
		// Each field gets its own listener, so the first edit of each field is reported
		// separately.
		mCountryCodeControl.setOnTextEditListener(new FieldEditListener(ANALYTICS_CATEGORY + ".countrycode_add"));

		String phoneCaption = Utils.Strings.getTranslatedText(LMS_PHONE_NUMBER_HINT, overrideTranslation);
		mPhoneNumberControl = (InputTextControl) buildControl(phoneCaption, inflater, rtl, root,
				R.id.loyalty_program_phone_number_control);
		mPhoneNumberControl.setOnTextEditListener(new FieldEditListener(ANALYTICS_CATEGORY + ".number_add"));

		//Set footer
		mFooterLayout = (LPFooterLayout) root.findViewById(R.id.loyalty_program_footer_layout);
		mFooterLayout.setFragmentType(ILPController.FragmentType.PHONE_REGISTRATION);
		mFooterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestPhoneCode();
			}
		});

		// Both fields start empty and mandatory, so this first check leaves the footer disabled
		// until they are filled in.
		validateFields();
		EditText editText = mCountryCodeControl.getEditText();
		// Focus goes to the country code field while the keyboard is kept hidden until the user
		// taps.
		editText.requestFocus();
		Utils.Keyboard.hideKeyBoard(getActivity(), editText);
	}

	/**
	 * Both fields are mandatory: the country code is 1-4 digits (a leading "+" is allowed), the
	 * phone number 4-14 digits (spaces are allowed).
	 */
	private void validateFields() {
		// Starting from the pending flag keeps the footer off during a request, even when both
		// fields pass.
		boolean isValid = !mRequestPending;

		for (IControl control : mControls) {
			// Each control is checked without showing errors, so the fields are not marked while
			// the user is still typing.
			if (!control.isValid(false)) {
				isValid = false;
			}
		}

		// The controls only reject empty input, so the formats are checked here. For example,
		// "+44" becomes "44" and matches \d{1,4}, and "555 0123" loses its space and "5550123" has
		// 7 digits. A 5-digit country code or a 3-digit number leaves the footer disabled.
		isValid = isValid && getCountryCode().matches("\\d{1,4}")
				&& getPhoneNumber().replaceAll("\\s", "").matches("\\d{4,14}");

		// requestPhoneCode reads this enabled state back as its guard.
		mFooterLayout.setEnabled(isValid);
	}

	private String getCountryCode() {
		String countryCode = getText(mCountryCodeControl);
		// Only a leading "+" is removed, with spaces after it: "+ 12" gives "12", while "1+2"
		// stays as it is and fails the digit check.
		return countryCode.startsWith("+") ? countryCode.substring(1).trim() : countryCode;
	}

	private String getPhoneNumber() {
		return getText(mPhoneNumberControl);
	}

	private static String getText(InputTextControl control) {
		String text = control.getSelectedText();
		return text != null ? text.trim() : "";
	}

	/**
	 * Save the entered phone and ask the server for a code; the code comes back by SMS.
	 */
	private void requestPhoneCode() {
		// performClick reaches the listener even when the footer is disabled.
		if (!mFooterLayout.isEnabled()) {
			return;
		}
		mFooterLayout.sendUsage();
		Utils.Keyboard.hideKeyBoard(getActivity(), null);

		LPRegistrationDetails registrationDetails = mController.getRegistrationDetails();
		// The stored phone is the normalised value, without the "+", and the number still has its
		// spaces.
		registrationDetails.setCountryPhoneCode(getCountryCode());
		registrationDetails.setPhoneNumber(getPhoneNumber());
		mController.saveRegistrationDetails();

		// The footer stays disabled until the server answers; afterwards it can ask for a new code.
		mRequestPending = true;
		validateFields();

		mController.requestPhoneCode(new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				// The flag is cleared before the isAdded check, so a view rebuilt later does not
				// find the footer locked by a finished request.
				mRequestPending = false;
				// Once the fragment is detached its views and activity are not touched; only the
				// flag is reset.
				if (!isAdded()) {
					return;
				}
				validateFields();
				Utils.Usages.sendAnalytics(ANALYTICS_CATEGORY + ".sendcode_click.success", ANALYTICS_CATEGORY, null, false);
				// Listening starts only after the server has accepted the request, using the
				// sender numbers from its reply.
				registerSmsHandler(getSmsNumbers(result));
			}

			@Override
			public void fail(String errorMsg) {
				mRequestPending = false;
				if (!isAdded()) {
					return;
				}
				validateFields();
				showFailure(ANALYTICS_CATEGORY + ".sendcode_click.fail", LPRegistrationProfileFragment.LMS_ACTION_UNAVAILABLE);
			}
		});
	}

	/**
	 * Reads result.data.smsNumbers. For example, {"data":{"smsNumbers":["A","B"]}} gives [A, B],
	 * and a null result or a missing "data" or "smsNumbers" gives an empty list.
	 */
	private ArrayList<String> getSmsNumbers(JSONObject result) {
		ArrayList<String> smsNumbers = new ArrayList<String>();
		JSONObject data = result != null ? result.optJSONObject("data") : null;
		JSONArray numbersArray = data != null ? data.optJSONArray("smsNumbers") : null;
		if (numbersArray != null) {
			for (int i = 0; i < numbersArray.length(); i++) {
				smsNumbers.add(numbersArray.optString(i));
			}
		}
		return smsNumbers;
	}

	/**
	 * Listens for the SMS of the given numbers; the code it holds is verified with the server.
	 */
	private void registerSmsHandler(ArrayList<String> smsNumbers) {
		// A new code request replaces the handler of the previous one.
		unregisterSmsHandler();

		// The application context is used for the receiver instead of the activity.
		mSmsContext = getActivity().getApplicationContext();
		mSmsHandler = new LPSmsHandler();
		// The handler hands back the code it read, and the code is sent to the server; when it
		// reports a failure, the refusal toast is shown.
		mSmsHandler.registerSmsReceiver(mSmsContext, smsNumbers, new CallBack<String>() {

			@Override
			public void success(String code) {
				verifyPhoneCode(code);
			}

			@Override
			public void fail(String errorMsg) {
				showFailure(ANALYTICS_CATEGORY + ".code_verify.fail", LMS_CODE_REFUSED);
			}
		});
	}

	private void unregisterSmsHandler() {
		if (mSmsHandler != null) {
			mSmsHandler.unRegisterSmsReceiver(mSmsContext);
			mSmsHandler = null;
		}
	}

	private void verifyPhoneCode(String code) {
		mController.verifyPhoneCode(code, new CallBack<JSONObject>() {

			@Override
			public void success(JSONObject result) {
				if (!isAdded()) {
					return;
				}
				// The receiver is dropped only after a verified code, so a refused code leaves it
				// listening for another SMS.
				unregisterSmsHandler();
				Utils.Usages.sendAnalytics(ANALYTICS_CATEGORY + ".code_verify.success", ANALYTICS_CATEGORY, null, false);
				// The next screen is PROFILE; the two flags are passed to the controller as they
				// are.
				mController.openNextFragment(getActivity(), ILPController.FragmentType.PROFILE, true, true);
			}

			@Override
			public void fail(String errorMsg) {
				if (!isAdded()) {
					return;
				}
				showFailure(ANALYTICS_CATEGORY + ".code_verify.fail", LMS_CODE_REFUSED);
			}
		});
	}

	private void showFailure(String event, String lmsKey) {
		// The analytics label is the key name without "LoyaltyProgram", as on the profile screen.
		String value = Utils.Strings.getLMSKeyName(lmsKey).replace("LoyaltyProgram", "");
		Utils.Usages.sendAnalytics(event, ANALYTICS_CATEGORY, value, false);

		// The toast text comes from the same key, with the feed override translation tried first.
		Toast toast = Utils.Toasts.makeCenterToast(getActivity(),
				Utils.Strings.getTranslatedText(lmsKey, mController.getFeedOverrideTranslation()), Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Title + mandatory suffix ("* " prefix for RTL).
	 */
	private void setMandatoryText(boolean rtl, TextView view, String lmsKey) {
		// If the translation is blank, the view keeps the text from its layout. Otherwise "Phone
		// number" becomes "Phone number *", or "* Phone number" for RTL.
		String translatedText = Utils.Strings.getTranslatedText(lmsKey, mController.getFeedOverrideTranslation(), null);

		if (!Utils.Strings.isBlankString(translatedText)) {
			view.setText(rtl ? "* " + translatedText : translatedText + " *");
		}
	}

	/**
	 * Same steps as the profile screen's controls, with a phone keyboard.
	 */
	private IControl buildControl(String caption, LayoutInflater inflater, boolean rtl, View root, int controlId) {
		// The control is an InputTextControl already placed in the layout, found by its id.
		InputTextControl control = (InputTextControl) root.findViewById(controlId);
		control.setMandatory(true);
		control.setCaption(caption);
		control.setOverrideTranslation(mController.getFeedOverrideTranslation());
		control.createControl(inflater, rtl);
		// createControl sets the input type from the subtype, so the phone keyboard must be set
		// after that call or it would be replaced.
		control.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		// Adding the control here is what puts it in validateFields' checks.
		mControls.add(control);
		return control;
	}

	/**
	 * Revalidates on every change and reports the first change of its field once.
	 */
	private class FieldEditListener implements InputTextControl.OnTextEditListener {
		private final String mEvent;
		/**
		 * Set after the first report, so later edits of the same field only revalidate.
		 */
		private boolean mAnalyticsSent = false;

		FieldEditListener(String event) {
			mEvent = event;
		}

		@Override
		public void afterTextChanged(String text) {
			validateFields();

			if (!mAnalyticsSent) {
				Utils.Usages.sendAnalytics(mEvent, ANALYTICS_CATEGORY, null, false);
				mAnalyticsSent = true;
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops listening for the SMS once the view is gone, so a code arriving later does not
		// start a verification from a dead screen.
		unregisterSmsHandler();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, including a return from another screen.
		Utils.Usages.sendScreenAnalytics("frequentbuyer.phone_screen");
	}
}
