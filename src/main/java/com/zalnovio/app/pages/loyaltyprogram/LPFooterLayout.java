package com.zalnovio.app.pages.loyaltyprogram;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;

/**
 * The action button at the bottom of each loyalty screen. Its text and its analytics event follow
 * the screen's FragmentType; a disabled button is greyed out.
 */
public class LPFooterLayout extends TextView {

	private static final String LMS_JOIN = "{$LoyaltyProgramFooterJoin}";
	private static final String LMS_SEND_CODE = "{$LoyaltyProgramFooterSendCode}";
	private static final String LMS_DONE = "{$LoyaltyProgramFooterDone}";
	private static final String LMS_SCAN_RECEIPT = "{$LoyaltyProgramFooterScanReceipt}";

	private ILPController.FragmentType mFragmentType;

	public LPFooterLayout(Context context) {
		this(context, null);
	}

	public LPFooterLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LPFooterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setGravity(Gravity.CENTER);
		setClickable(true);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.lp_footer_text_size));
		applyEnabledLook(isEnabled());
	}

	public void setFragmentType(ILPController.FragmentType fragmentType) {
		mFragmentType = fragmentType;
		Utils.Strings.setTranslatedString(this, getTextKey(fragmentType), null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		applyEnabledLook(enabled);
	}

	private void applyEnabledLook(boolean enabled) {
		setBackgroundColor(getResources().getColor(enabled ? R.color.lp_footer_enabled_bg : R.color.lp_footer_disabled_bg));
		setTextColor(getResources().getColor(enabled ? R.color.lp_footer_enabled_text : R.color.lp_footer_disabled_text));
	}

	/**
	 * Reports the click on the footer of this screen.
	 */
	public void sendUsage() {
		if (mFragmentType == null) {
			return;
		}

		String category;
		String event;
		switch (mFragmentType) {
			case WELCOME:
				category = "frequentbuyer.join";
				event = category + ".join_click";
				break;
			case PHONE_REGISTRATION:
				category = "frequentbuyer.phone";
				event = category + ".sendcode_click";
				break;
			case PROFILE:
				category = "frequentbuyer.profile";
				event = category + ".done_click";
				break;
			case MAIN:
				category = "frequentbuyer.main";
				event = category + ".footer_click";
				break;
			case CREDIT_HISTORY:
			default:
				category = "frequentbuyer.myrewards";
				event = category + ".footer_click";
				break;
		}
		Utils.Usages.sendAnalytics(event, category, null, false);
	}

	private static String getTextKey(ILPController.FragmentType fragmentType) {
		switch (fragmentType) {
			case WELCOME:
				return LMS_JOIN;
			case PHONE_REGISTRATION:
				return LMS_SEND_CODE;
			case PROFILE:
				return LMS_DONE;
			case MAIN:
			case CREDIT_HISTORY:
			default:
				return LMS_SCAN_RECEIPT;
		}
	}
}
