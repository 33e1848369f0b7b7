package com.zalnovio.appx.analytics;

/**
 * One analytics service that receives the events and screens the manager fans out.
 */
public interface IAnalyticsIntegration {
	void track(String event, Properties properties);

	void screen(String screenName);
}
