package com.zalnovio.app;

import com.zalnovio.app.core.PreferencesWrapper;

/**
 * The environment the app runs against, from the "ENVIRONMENT" setting ("production" by default).
 */
public class EnvironmentSettings {
	private static final String ENVIRONMENT_KEY = "ENVIRONMENT";
	private static final String DEFAULT_ENVIRONMENT = "production";
	private static final EnvironmentSettings sInstance = new EnvironmentSettings();

	private EnvironmentSettings() {
	}

	public static EnvironmentSettings getInstance() {
		return sInstance;
	}

	/**
	 * Read on each call, so a saved change shows at once; PreferencesWrapper.init must have run
	 * first.
	 */
	public String getCurrentEnvironmentString() {
		return PreferencesWrapper.getStringValue(ENVIRONMENT_KEY, DEFAULT_ENVIRONMENT);
	}
}
