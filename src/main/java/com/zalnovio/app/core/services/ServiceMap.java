package com.zalnovio.app.core.services;

import android.content.Context;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import org.json.JSONObject;

/**
 * Service map read from res/raw/service_map.json ({"KEY": "/path", ...}); each entry's URL is the
 * server base URL (preference "SERVER_URL", default R.string.server_url) followed by its path.
 */
public class ServiceMap implements IServiceMap {
	private static final String SERVER_URL_KEY = "SERVER_URL";

	private final Context mContext;
	/**
	 * Read once at construction. An unreadable file leaves it empty, so every key then gives null.
	 */
	private JSONObject mPaths;

	public ServiceMap(Context context) {
		mContext = context.getApplicationContext();
		mPaths = Utils.FileManager.readRawJson(mContext, R.raw.service_map);
	}

	/**
	 * Returns the entry for the key, or null when the map has no such key.
	 */
	@Override
	public ServiceEntry getServiceEntry(String key) {
		final String path = mPaths.optString(key, null);
		if (path == null)
			return null;
		return new ServiceEntry() {
			@Override
			public String getUrl() {
				// Read on each call so a changed server setting takes effect at once.
				String baseUrl = PreferencesWrapper.getStringValue(SERVER_URL_KEY, mContext.getString(R.string.server_url));
				// Only one trailing slash is removed, so "host/" plus "/x" gives "host/x"; paths
				// are joined as they stand.
				if (baseUrl.endsWith("/"))
					baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
				return baseUrl + path;
			}
		};
	}
}
