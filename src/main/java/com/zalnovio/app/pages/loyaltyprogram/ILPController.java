package com.zalnovio.app.pages.loyaltyprogram;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import org.json.JSONObject;

/**
 * Controller of a loyalty program page: holds its page data and registration details, talks to the
 * server and moves between the program's screens.
 */
public interface ILPController {

	/**
	 * The request code startReceiptScan uses; match it in the fragment's onActivityResult.
	 */
	int SCAN_RECEIPT_REQUEST_CODE = 1;

	enum FragmentType {
		WELCOME, PHONE_REGISTRATION, PROFILE, MAIN, CREDIT_HISTORY
	}

	JSONObject getFeedOverrideTranslation();

	ILPPageData getIPageData();

	/**
	 * @return feed 0 of the page data
	 */
	IPageData.IPageFeedData getActiveFeed();

	LPRegistrationDetails getRegistrationDetails();

	/**
	 * Stores the current details in the preferences, under a key per page.
	 */
	void saveRegistrationDetails();

	void registerProfile(CallBack<JSONObject> callback);

	/**
	 * Shows the screen of the given type in the page container of the activity.
	 *
	 * @param clearBackStack true drops the screens shown before (the new screen becomes the root),
	 *            false keeps the current screen on the back stack
	 * @param animate fade the screens in and out
	 */
	void openNextFragment(Activity activity, FragmentType type, boolean clearBackStack, boolean animate);

	/**
	 * Starts the receipt capture for a result (SCAN_RECEIPT_REQUEST_CODE) delivered to the fragment.
	 */
	void startReceiptScan(Fragment fragment, int receiptId);

	void claimGiftCard(CallBack<JSONObject> callback);

	void getCustomer(CallBack<JSONObject> callback);

	void loadProgramProfile(CallBack<JSONObject> callback);

	void requestPhoneCode(CallBack<JSONObject> callback);

	/**
	 * On success the access token from the answer is saved before the callback runs.
	 */
	void verifyPhoneCode(String code, CallBack<JSONObject> callback);
}
