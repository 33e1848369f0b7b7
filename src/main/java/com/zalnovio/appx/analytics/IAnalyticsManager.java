package com.zalnovio.appx.analytics;

/**
 * Entry point the app uses to report events and screens.
 */
public interface IAnalyticsManager {
	void track(String event, Properties properties);

	void screen(String screenName);
}
