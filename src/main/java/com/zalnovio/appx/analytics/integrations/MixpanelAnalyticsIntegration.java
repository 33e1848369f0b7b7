/*
 * Sends events to Mixpanel through the MixpanelAPI instance for the "token" setting, after
 * registering app_id, app_version and env as super properties so they join every event. Screen
 * views become ordinary events with empty properties.
 */
package com.zalnovio.appx.analytics.integrations;

import android.content.Context;

import com.zalnovio.app.EnvironmentSettings;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.appx.analytics.IAnalyticsIntegration;
import com.zalnovio.appx.analytics.Properties;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAnalyticsIntegration implements IAnalyticsIntegration {

	private static final String TAG = "MixpanelAnalyticsIntegration";
	
	private static final String VIEWED_EVENT_FORMAT = "Viewed %s Screen";
	
	MixpanelAPI mixpanel;
	
	public MixpanelAnalyticsIntegration(Context context, JSONObject settings) throws IllegalStateException {
		try {
			String token = settings.getString("token");
			mixpanel = MixpanelAPI.getInstance(context, token);
			
			JSONObject superProps = new Properties()
				.putValue("app_id", AppEngine.getInstance().getAppId())
				.putValue("app_version", AppEngine.getInstance().getAppVersion())
				.putValue("env", EnvironmentSettings.getInstance().getCurrentEnvironmentString())
				.toJsonObject();
			
			mixpanel.registerSuperProperties(superProps);
		} catch(JSONException e) {
			// A missing token becomes an IllegalStateException instead of a JSONException.
			throw new IllegalStateException("token is required.");
		}
	}

	@Override
	public void track(String event, Properties properties) {
		mixpanel.track(event, properties.toJsonObject());
	}

	@Override
	public void screen(String screenName) {
		// For example, screenName "Settings" is tracked as the event "Viewed Settings Screen".
		track(String.format(VIEWED_EVENT_FORMAT, screenName), new Properties());
	}
}
