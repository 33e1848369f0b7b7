package com.zalnovio.app;

import org.json.JSONObject;

/**
 * Null-tolerant JSON reading.
 */
public class ParseUtils {

	private ParseUtils() {
	}

	/**
	 * The string value of the key, or "" when the object is null or the value is absent or null.
	 */
	public static String getStringValueNotNull(JSONObject json, String key) {
		return getStringValueNotNull(json, key, "");
	}

	/**
	 * The string value of the key, or the fallback when the object is null or the value is absent
	 * or null.
	 */
	public static String getStringValueNotNull(JSONObject json, String key, String fallback) {
		// isNull is true for a missing key and for JSON null, so both give the fallback rather
		// than "null".
		if (json == null || key == null || json.isNull(key))
			return fallback;
		// Non-string values come back as text, e.g. 5 gives "5".
		return json.optString(key, fallback);
	}
}
