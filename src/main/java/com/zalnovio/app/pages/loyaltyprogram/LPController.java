/*
 * Drives a loyalty program page. It reads the program id from feed 0 of the page data, and keeps
 * the customer's registration details on the page data and in the preferences under a key built
 * from the page id. It sends the program's GET and POST requests through the injected service map,
 * and server results update the page data (program profile, points balance, access token) before
 * the caller's callback runs. openNextFragment swaps the program's screens in the activity's page
 * container, and the credit history screen gets its own controller.
 */
package com.zalnovio.app.pages.loyaltyprogram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramFeedData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPCreditHistoryFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptCaptureActivity;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPPhoneRegistrationFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPRegistrationProfileFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPWelcomeFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LPController implements ILPController {

	/**
	 * The page id is appended, so each loyalty page keeps its own saved details; for page id "p1"
	 * the key is loyaltyProgramRegistrationDetails_p1.
	 */
	private static final String REGISTRATION_DETAILS_KEY = "loyaltyProgramRegistrationDetails_";
	/**
	 * Key of the object in a server answer that holds the token, the new-customer flag or the
	 * points balance.
	 */
	private static final String DATA_KEY = "data";
	private static final String ACCESS_TOKEN_PARAM = "accessToken";
	private static final String LOYALTY_PROGRAM_ID_PARAM = "loyaltyProgramId";
	private static final String PHONE_NUMBER_PARAM = "phoneNumber";

	/**
	 * Used for every request and passed on to the credit history controller.
	 */
	private final Context mContext;
	private final ILPPageData mPageData;
	private final JSONObject mOverrideTranslation;

	/**
	 * Nothing is loaded here; details, feeds and ids are read when a method needs them.
	 */
	public LPController(Context context, ILPPageData pageData, JSONObject overrideTranslation) {
		mContext = context;
		mPageData = pageData;
		mOverrideTranslation = overrideTranslation;
	}

	@Override
	public JSONObject getFeedOverrideTranslation() {
		return mOverrideTranslation;
	}

	@Override
	public ILPPageData getIPageData() {
		return mPageData;
	}

	@Override
	public IPageData.IPageFeedData getActiveFeed() {
		// getLoyaltyProgramId turns a null active feed into a null program id.
		return getIPageData().getContent(0);
	}

	/**
	 * The details live on the page data (so feed 0 sends the token); the first call loads them from
	 * the preferences.
	 */
	@Override
	public LPRegistrationDetails getRegistrationDetails() {
		LPRegistrationDetails details = mPageData.getRegistrationDetails();
		if (details == null) {
			details = new LPRegistrationDetails();
			// Reads the string stored by saveRegistrationDetails, with an empty string when
			// nothing was saved for this page.
			details.setJson(PreferencesWrapper.getStringValue(getRegistrationDetailsKey(), ""));
			// Storing the object on the page data makes later calls return this same instance, so
			// changes made through it are what saveRegistrationDetails writes.
			mPageData.setRegistrationDetails(details);
		}
		return details;
	}

	@Override
	public void saveRegistrationDetails() {
		LPRegistrationDetails details = getRegistrationDetails();
		// The details are loaded first if no call has done so yet; their toString form is what is
		// stored and later handed to setJson.
		PreferencesWrapper.saveString(getRegistrationDetailsKey(), details.toString());
		mPageData.setRegistrationDetails(details);
	}

	private String getRegistrationDetailsKey() {
		return REGISTRATION_DETAILS_KEY + mPageData.getId();
	}

	@Override
	public void loadProgramProfile(final CallBack<JSONObject> callback) {
		JSONObject params = new JSONObject();
		try {
			// JSONObject.put with a null value leaves the key out, so a missing program id sends
			// no loyaltyProgramId.
			params.put(LOYALTY_PROGRAM_ID_PARAM, getLoyaltyProgramId());
		} catch (JSONException ignored) {
		}

		get("LOYALTY_PROGRAM_PROFILE_GET", params, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				// The profile is stored on the page data before the caller hears of success, so
				// the caller can read it from there.
				mPageData.createProgramProfile(result);
				callback.success(result);
			}

			@Override
			public void fail(String errorMsg) {
				callback.fail(errorMsg);
			}
		});
	}

	@Override
	public void requestPhoneCode(CallBack<JSONObject> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(LOYALTY_PROGRAM_ID_PARAM, getLoyaltyProgramId());
		// verifyPhoneCode sends the number in the same trimmed form, so both requests name the
		// same phone.
		params.put(PHONE_NUMBER_PARAM, getRegistrationDetails().getFullPhoneNumberTrimmed());

		post("LOYALTY_PROGRAM_PHONE_CODE_POST", params, callback);
	}

	/**
	 * A verified code gives the access token and the new-customer flag; both are saved with the
	 * registration details before the callback runs.
	 */
	@Override
	public void verifyPhoneCode(String code, final CallBack<JSONObject> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(LOYALTY_PROGRAM_ID_PARAM, getLoyaltyProgramId());
		params.put(PHONE_NUMBER_PARAM, getRegistrationDetails().getFullPhoneNumberTrimmed());
		params.put("code", code);

		post("LOYALTY_PROGRAM_PHONE_VERIFY_POST", params, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				// A missing answer, data object or token, or a blank token, is reported as the
				// failure "no token" and nothing is saved.
				JSONObject data = result != null ? result.optJSONObject(DATA_KEY) : null;
				String token = data != null ? data.optString("token") : null;
				if (Utils.Strings.isBlankString(token)) {
					callback.fail("no token");
					return;
				}

				LPRegistrationDetails details = getRegistrationDetails();
				details.setAccessToken(token);
				// optBoolean gives false when the flag is missing.
				details.setNewUser(data.optBoolean("newUser"));
				details.setResponseJson(data);
				// The token and flag are written to the preferences before the callback, so a
				// screen opened from it already finds them.
				saveRegistrationDetails();
				callback.success(result);
			}

			@Override
			public void fail(String errorMsg) {
				callback.fail(errorMsg);
			}
		});
	}

	@Override
	public void registerProfile(final CallBack<JSONObject> callback) {
		LPRegistrationDetails details = getRegistrationDetails();
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The token saved by verifyPhoneCode goes with the profile; the birthday is sent only when
		// it is not blank.
		params.put(ACCESS_TOKEN_PARAM, details.getAccessToken());
		params.put("name", details.getName());
		if (!Utils.Strings.isBlankString(details.getBirthday())) {
			params.put("birthday", details.getBirthday());
		}

		post("LOYALTY_PROGRAM_PROFILE_POST", params, new CallBack<JSONObject>() {
			@Override
			public void success(final JSONObject result) {
				// MAIN shows the balance the customer has now; it opens even if that fails to load.
				getCustomer(new CallBack<JSONObject>() {
					@Override
					public void success(JSONObject customer) {
						// Either way the caller gets the profile answer, not the customer answer.
						callback.success(result);
					}

					@Override
					public void fail(String errorMsg) {
						callback.success(result);
					}
				});
			}

			@Override
			public void fail(String errorMsg) {
				callback.fail(errorMsg);
			}
		});
	}

	@Override
	public void getCustomer(final CallBack<JSONObject> callback) {
		JSONObject params = new JSONObject();
		try {
			// A null token leaves accessToken out of the URL.
			params.put(ACCESS_TOKEN_PARAM, getRegistrationDetails().getAccessToken());
		} catch (JSONException ignored) {
		}

		get("LOYALTY_PROGRAM_CUSTOMER_GET", params, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				JSONObject data = result != null ? result.optJSONObject(DATA_KEY) : null;
				if (data != null) {
					// optInt gives 0 when pointsBalance is missing or not a number; without a data
					// object the stored balance stays as it was.
					mPageData.setUserPointsBalance(data.optInt("pointsBalance"));
				}
				// The raw answer goes to the caller even when it had no data object.
				callback.success(result);
			}

			@Override
			public void fail(String errorMsg) {
				callback.fail(errorMsg);
			}
		});
	}

	@Override
	public void claimGiftCard(CallBack<JSONObject> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(ACCESS_TOKEN_PARAM, getRegistrationDetails().getAccessToken());
		params.put(LOYALTY_PROGRAM_ID_PARAM, getLoyaltyProgramId());

		// The answer goes straight to the caller; nothing is stored on the page data.
		post("LOYALTY_PROGRAM_GIFTCARD_CLAIM_POST", params, callback);
	}

	@Override
	public void startReceiptScan(Fragment fragment, int receiptId) {
		Intent intent = new Intent(fragment.getActivity(), LPReceiptCaptureActivity.class);
		intent.putExtra("pageId", mPageData.getId());
		intent.putExtra("receiptId", receiptId);
		// The result comes back to this fragment's onActivityResult with
		// SCAN_RECEIPT_REQUEST_CODE.
		fragment.startActivityForResult(intent, SCAN_RECEIPT_REQUEST_CODE);
	}

	@Override
	public void openNextFragment(Activity activity, FragmentType type, boolean clearBackStack, boolean animate) {
		// A screen that finishes after its activity is gone has nowhere to go.
		if (!(activity instanceof FragmentActivity)) {
			return;
		}

		FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
		final Fragment fragment = createFragment(type);

		if (clearBackStack) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry; the pop is asynchronous
			// and runs when the transaction below is executed.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// Optimized transactions run the pop and the replace together, so the popped screens are
		// not rebuilt on the way.
		FragmentTransaction transaction = fragmentManager.beginTransaction().setAllowOptimization(true);
		if (animate) {
			// Enter, exit, pop enter and pop exit all fade, so going back fades too.
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
		}
		// The first screen has nothing to go back to, so it never goes on the back stack.
		boolean addToBackStack = !clearBackStack && fragmentManager.findFragmentById(R.id.page_container) != null;
		transaction.replace(R.id.page_container, fragment);
		if (addToBackStack) {
			// The entry is named after the screen type, for example "PROFILE".
			transaction.addToBackStack(type.name());
		}

		// The customer's gift cards are loaded once MAIN's views exist.
		if (type == FragmentType.MAIN) {
			// Registered before commit so the view creation cannot be missed; false limits it to
			// fragments of this manager, not their children.
			fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
				@Override
				public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
					if (f == fragment) {
						// Unregistering on the first match means the gift cards load only on the
						// first view creation of this fragment.
						fm.unregisterFragmentLifecycleCallbacks(this);
						((LPMainFragment) f).loadGiftCards();
					}
				}
			}, false);
		}

		// commit is asynchronous; the new screen appears on a later pass of the main thread.
		transaction.commit();
	}

	private Fragment createFragment(FragmentType type) {
		// Every screen shares this controller except credit history, which gets a new one.
		switch (type) {
			case WELCOME:
				return new LPWelcomeFragment(this);
			case PHONE_REGISTRATION:
				return new LPPhoneRegistrationFragment(this);
			case PROFILE:
				return new LPRegistrationProfileFragment(this);
			case MAIN:
				return new LPMainFragment(this);
			case CREDIT_HISTORY:
			default:
				// The receipt feed takes the token from the page data's registration details.
				getRegistrationDetails();
				ILPPageData pageData = getIPageData();
				// The receipt feed is built from the active feed, and the new controller works on
				// the page data cloneData returns for it, with the same context and translation.
				ILoyaltyProgramFeedData receiptFeed = pageData.createReceiptFeedData(
						(ILoyaltyProgramFeedData) getActiveFeed(), mContext, pageData.getId());
				return new LPCreditHistoryFragment(
						new LPController(mContext, pageData.cloneData(receiptFeed), mOverrideTranslation));
		}
	}

	private String getLoyaltyProgramId() {
		ILoyaltyProgramFeedData feed = (ILoyaltyProgramFeedData) getActiveFeed();
		// Null when there is no active feed.
		return feed != null ? feed.getLoyaltyProgramId() : null;
	}

	private String getServiceUrl(String serviceKey) {
		// The key names an entry of the injected service map, such as
		// LOYALTY_PROGRAM_CUSTOMER_GET.
		return Injector.getInstance().inject(IServiceMap.class).getServiceEntry(serviceKey).getUrl();
	}

	private void get(String serviceKey, JSONObject params, CallBack<JSONObject> callback) {
		// GET parameters are put into the URL by UrlGenerator, and null is passed where post
		// passes its map.
		String url = UrlGenerator.getInstance().generateUrl(getServiceUrl(serviceKey), params);
		new AjaxCallback(mContext).ajax(url, callback, null, -1);
	}

	private void post(String serviceKey, HashMap<String, Object> params, CallBack<JSONObject> callback) {
		// POST parameters are handed to ajax as a map instead of being put into the URL.
		new AjaxCallback(mContext).ajax(getServiceUrl(serviceKey), callback, params, -1);
	}
}
