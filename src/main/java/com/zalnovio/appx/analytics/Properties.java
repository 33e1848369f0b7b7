package com.zalnovio.appx.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chainable set of event properties, kept in insertion order.
 */
public class Properties {
	private static final String TAG = "Properties";

	private static final String CATEGORY_KEY = "category";
	private static final String LABEL_KEY = "label";
	private static final String VALUE_KEY = "value";
	private static final String NON_INTERACTION_KEY = "nonInteraction";

	private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<String, Object>();

	/**
	 * A null value is stored but left out of toJsonObject; putting a key again replaces its value
	 * and keeps its first position.
	 */
	public Properties putValue(String key, Object value) {
		mValues.put(key, value);
		return this;
	}

	public String category() {
		return getString(CATEGORY_KEY);
	}

	public String label() {
		return getString(LABEL_KEY);
	}

	/**
	 * The "value" property as an int; 0 when it is absent or not a number.
	 */
	public int value() {
		Object value = mValues.get(VALUE_KEY);
		if (value instanceof Number) {
			// Fractions are cut toward zero, so a Double 2.9 gives 2.
			return ((Number) value).intValue();
		}
		return 0;
	}

	/**
	 * Never null: false when the property is absent or not a Boolean.
	 */
	public Boolean nonInteraction() {
		Object value = mValues.get(NON_INTERACTION_KEY);
		if (value instanceof Boolean) {
			// The String "true" is not a Boolean and gives false.
			return (Boolean) value;
		}
		return Boolean.FALSE;
	}

	/**
	 * Null values are left out; a value JSON can't hold (NaN, infinity) is logged and skipped.
	 */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : mValues.entrySet()) {
			try {
				// putOpt skips a null value without error.
				json.putOpt(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				Log.e(TAG, "Skipping property " + entry.getKey() + ": " + e.getMessage());
			}
		}
		return json;
	}

	private String getString(String key) {
		Object value = mValues.get(key);
		// Any type is read through toString, so the number 5 under "label" gives "5".
		return value == null ? null : value.toString();
	}
}
