/*
 * Forwards each track and screen call to every integration in trackers, in list order. The list is
 * either passed in or filled when a remote settings document arrives, with one integration built
 * per recognised key under its "integrations" object. Events sent before the list is filled reach
 * no integration.
 */
package com.zalnovio.appx.analytics;

import android.content.Context;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.appx.analytics.integrations.GoogleAnalyticsIntegration;
import com.zalnovio.appx.analytics.integrations.MixpanelAnalyticsIntegration;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class AnalyticsManager implements IAnalyticsManager {	
	private static final String TAG = "AnalyticsManager";
	
	private static final String ANALYTICS_SETTINGS_GET = "ANALYTICS_SETTINGS_GET";
	private static final String ANALYTICS_SETTINGS_URL = "https://track.analytics-host.example/settings";
	
	/**
	 * Replaced outright by the list-taking constructor, which keeps the caller's list object
	 * itself.
	 */
	private ArrayList<IAnalyticsIntegration> trackers = new ArrayList<IAnalyticsIntegration>();
	
	public AnalyticsManager(final Context context, String settingsUrl) {
		new AjaxCallback(context).ajax(settingsUrl, new CallBack<JSONObject> () {

			@Override
			public void success(JSONObject result) {
				// Only the "integrations" object is read; if it is absent, no trackers are added
				// and later calls reach nothing.
				JSONObject integrations = result.optJSONObject("integrations");
				if(integrations != null) {
					Iterator<String> keys = integrations.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						JSONObject integration = integrations.optJSONObject(key);
						// Keys other than these two names are skipped, so an unrecognised
						// integration in the settings adds nothing.
						switch(key) {
						case "Google Analytics":
							GoogleAnalyticsIntegration google = new GoogleAnalyticsIntegration(context, integration);
							trackers.add(google);
							break;
						case "Mixpanel":
							MixpanelAnalyticsIntegration mixpanel = new MixpanelAnalyticsIntegration(context, integration);
							trackers.add(mixpanel);
							break;
						}
					}
				}
			}

			@Override
			public void fail(String errorMsg) {
				// On failure the list stays as it was, so track and screen keep running with no
				// integrations.
				Utils.Log.e(TAG, "Error getting analytics settings: " + errorMsg);
			}
		}, null, -1);
	}
	
	public AnalyticsManager(Context context, ArrayList<IAnalyticsIntegration> integrations) {
		this.trackers = integrations;
	}
	
	public AnalyticsManager(Context context) {
		// The settings URL comes from PreferencesWrapper under ANALYTICS_SETTINGS_GET, with the
		// built-in ANALYTICS_SETTINGS_URL given as the second argument.
		this(context, PreferencesWrapper.getStringValue(ANALYTICS_SETTINGS_GET, ANALYTICS_SETTINGS_URL));
	}

	@Override
	public void track(String event, Properties properties) {
		for(IAnalyticsIntegration tracker : trackers)
			tracker.track(event, properties);
	}
	
	@Override
	public void screen(String screenName) {
		for(IAnalyticsIntegration tracker : trackers)
			tracker.screen(screenName);
	}
}
