/*
 * Holds a loyalty-program member's registration data (phone number and country code, access and
 * push tokens, name, birthday, a server response object and a new-user flag) and converts it to
 * and from a JSON string. toString writes the fields under the key constants and setJson reads the
 * same keys back, so a saved string restores the same values. The loaded flag becomes true once
 * setJson parses a string or one of the phone, token, name, birthday or country-code setters runs.
 */
package com.zalnovio.app.pages.loyaltyprogram.data;

import com.zalnovio.app.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LPRegistrationDetails
{

	/**
	 * Keys shared by toString and setJson; renaming one stops strings written under the old name
	 * from being read back.
	 */
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String COUNTRY_PHONE_CODE = "countryPhoneCode";
	public static final String TOKEN = "token";
	public static final String NAME = "name";
	public static final String BIRTHDAY = "birthday";
	public static final String RESPONSE = "response";
	public static final String PUSH_TOKEN = "pushToken";
	public static final String NEW_USER = "newUser";
	/**
	 * Date pattern for birthday values; this class only stores the birthday string and does not
	 * check it against the pattern.
	 */
	public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

	private String mCountryPhoneCode;
	private String mName;
	private String mBirthday;
	private String mAccessToken;
	private String mPhoneNumber;
	private JSONObject mResponseJson;
	/**
	 * False until data arrives; setPushToken, setResponseJson and setNewUser leave it unchanged.
	 */
	private boolean mLoaded = false;
	private String mPushToken;
	private boolean mNewUser = false;

	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
		mLoaded = true;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessToken(String accessToken)
	{
		mAccessToken = accessToken;
		mLoaded = true;
	}

	public String getCountryPhoneCode()
	{
		return mCountryPhoneCode;
	}

	public void setName(String name)
	{
		mName = name;
		mLoaded = true;
	}

	public void setBirthday(String birthday)
	{
		mBirthday = birthday;
		mLoaded = true;
	}

	public void setCountryPhoneCode(String countryPhoneCode)
	{
		mCountryPhoneCode = countryPhoneCode;
		mLoaded = true;
	}

	public String getName()
	{
		return mName;
	}

	public String getBirthday()
	{
		return mBirthday;
	}

	public void setJson(String detailsString)
	{
		if (!Utils.Strings.isBlankString(detailsString))
		{
			try
			{
				// optString returns an empty string rather than null for a missing key, so after a
				// parse every string field is non-null; a missing response gives null and a
				// missing newUser gives false.
				JSONObject detailsJson = new JSONObject(detailsString);
				String phoneNumber = detailsJson.optString(PHONE_NUMBER);
				String countryPhoneCode = detailsJson.optString(COUNTRY_PHONE_CODE);
				String accessToken = detailsJson.optString(TOKEN);
				String name = detailsJson.optString(NAME);
				String birthday = detailsJson.optString(BIRTHDAY);
				String pushToken = detailsJson.optString(PUSH_TOKEN);
				JSONObject responseJson = detailsJson.optJSONObject(RESPONSE);
				boolean newUser = detailsJson.optBoolean(NEW_USER);

				// Set the data and mark the details as loaded
				mPhoneNumber = phoneNumber;
				mCountryPhoneCode = countryPhoneCode;
				mAccessToken = accessToken;
				mName = name;
				mBirthday = birthday;
				mPushToken = pushToken;
				mResponseJson = responseJson;
				mNewUser = newUser;
				mLoaded = true;
			}
			catch (JSONException e)
			{
				// Invalid JSON leaves the current data and the loaded flag unchanged
			}
		}
	}

	@Override
	public String toString()
	{
		JSONObject detailsJson = new JSONObject();
		try
		{
			detailsJson.putOpt(PHONE_NUMBER, mPhoneNumber);
			detailsJson.putOpt(COUNTRY_PHONE_CODE, mCountryPhoneCode);
			detailsJson.putOpt(TOKEN, mAccessToken);
			detailsJson.putOpt(NAME, mName);
			detailsJson.putOpt(BIRTHDAY, mBirthday);
			// putOpt skips null values, and put with a null value leaves the key out, so absent
			// fields do not appear in the output; newUser is always written.
			detailsJson.put(RESPONSE, mResponseJson);
			detailsJson.put(PUSH_TOKEN, mPushToken);
			detailsJson.put(NEW_USER, mNewUser);
		}
		catch (JSONException e)
		{
		}

		return detailsJson.toString();
	}

	/**
	 *
	 * @return null if phone number and/or country code are missing, otherwise a string with the full phone number
	 */
	public String getFullPhoneNumber()
	{
		String fullPhoneNumber = null;
		// A blank or null code or number yields null. Example: code "44" and number "20 7946" give
		// "+4420 7946".
		if (!Utils.Strings.isBlankString(mCountryPhoneCode) && !Utils.Strings.isBlankString(mPhoneNumber))
		{
			fullPhoneNumber = "+" + mCountryPhoneCode + mPhoneNumber;
		}

		return fullPhoneNumber;
	}

	public String getFullPhoneNumberTrimmed()
	{
		String fullPhoneNumber = getFullPhoneNumber();
		// Removes every whitespace character, so "+4420 7946" becomes "+44207946"; null stays
		// null.
		return fullPhoneNumber != null ? fullPhoneNumber.replaceAll("\\s", "") : null;
	}

	public void setResponseJson(JSONObject responseJson)
	{
		mResponseJson = responseJson;
	}

	public JSONObject getResponseJson()
	{
		return mResponseJson;
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void setPushToken(String pushToken)
	{
		mPushToken = pushToken;
	}

	public String getPushToken()
	{
		return mPushToken;
	}

	public void setNewUser(boolean newUser)
	{
		mNewUser = newUser;
	}

	public boolean isNewUser()
	{
		return mNewUser;
	}
}
