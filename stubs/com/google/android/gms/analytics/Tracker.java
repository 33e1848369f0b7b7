// Stand-in for the unavailable Google Play services analytics library (com.google.android.gms.analytics): only the members the app calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the tracker-wide fields and merges them into each hit, as the real tracker does; every sent
 * hit is kept in order (getSentHits) and written to the log.
 */
public class Tracker {
	private final Map<String, String> mFields = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		mFields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		if (value == null) {
			mFields.remove(key);
		} else {
			mFields.put(key, value);
		}
	}

	public void setAppVersion(String version) {
		set("&av", version);
	}

	public void setAppId(String appId) {
		set("&aid", appId);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void enableExceptionReporting(boolean enable) {
		set("&exr", enable ? "1" : "0");
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		set("&ate", enabled ? "1" : "0");
	}

	/**
	 * Hit fields win over tracker fields with the same key.
	 */
	public void send(Map<String, String> params) {
		// Only the tracker's own fields are merged in; the real tracker also adds fields such as
		// the client id (&cid).
		Map<String, String> hit = new LinkedHashMap<String, String>(mFields);
		if (params != null) {
			hit.putAll(params);
		}
		synchronized (mSentHits) {
			mSentHits.add(hit);
		}
		Log.i(GoogleAnalytics.TAG, "hit " + hit);
	}

	public List<Map<String, String>> getSentHits() {
		synchronized (mSentHits) {
			List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
			for (Map<String, String> hit : mSentHits) {
				copy.add(new LinkedHashMap<String, String>(hit));
			}
			return copy;
		}
	}
}
