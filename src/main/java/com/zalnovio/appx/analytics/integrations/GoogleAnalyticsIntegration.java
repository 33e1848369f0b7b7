/*
 * Sends events and screen views to Google Analytics through one Tracker built from the
 * "trackingId" setting. The constructor sets the shared GoogleAnalytics instance to dispatch every
 * 15 seconds and tags the tracker with app version, app id and an "env" field, so later hits carry
 * them.
 */
package com.zalnovio.appx.analytics.integrations;

import android.content.Context;

import com.zalnovio.app.EnvironmentSettings;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.appx.analytics.IAnalyticsIntegration;
import com.zalnovio.appx.analytics.Properties;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsIntegration implements IAnalyticsIntegration {

	static final String DEFAULT_CATEGORY = "";
	GoogleAnalytics googleAnalyticsInstance;
	Tracker tracker;
	
	public GoogleAnalyticsIntegration(Context context, JSONObject settings) throws IllegalStateException {
		try {
			String trackingId = settings.getString("trackingId");
			googleAnalyticsInstance = GoogleAnalytics.getInstance(context);
			googleAnalyticsInstance.setLocalDispatchPeriod(15);

			tracker = googleAnalyticsInstance.newTracker(trackingId);

			tracker.setAppVersion(AppEngine.getInstance().getAppVersion());
			tracker.setAppId(AppEngine.getInstance().getAppId());
			tracker.set("env", EnvironmentSettings.getInstance().getCurrentEnvironmentString());
			tracker.enableExceptionReporting(true);
			tracker.enableAdvertisingIdCollection(true);
		} catch(JSONException e) {
			// A missing trackingId becomes an IllegalStateException, so no integration without a
			// tracker is returned.
			throw new IllegalStateException("trackingId is required.");
		}
	}
	
	@Override
	public void track(String event, Properties properties) {
		String category = properties.category();
		// Null and empty both map to DEFAULT_CATEGORY, which is itself empty, so a null category
		// is sent as "".
		if(category == null || category.equals(""))
			category = DEFAULT_CATEGORY;
		Boolean nonInteraction = properties.nonInteraction();
		
		HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(event)
			.setLabel(properties.label())
			.setValue(properties.value());
		// Only a true flag is set on the builder; false leaves the hit with the builder's default.
		if(nonInteraction)
			eb.setNonInteraction(nonInteraction);
		
		tracker.send(eb.build());
	}

	@Override
	public void screen(String screenName) {
		// The screen name is set on the tracker itself, so it also stays attached to later hits
		// from this tracker.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
}
