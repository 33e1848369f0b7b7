package com.zalnovio.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's settings, kept in the SharedPreferences named "app_settings".
 * init must run before any other call.
 */
public class PreferencesWrapper {
	private static final String PREFERENCES_NAME = "app_settings";

	/**
	 * Both fields are null until init, so every getter and saver needs init to have run.
	 */
	private static Context sContext;
	private static SharedPreferences sPreferences;

	private PreferencesWrapper() {
	}

	public static void init(Context context) {
		// Holds the application context, so the static field keeps no activity alive.
		sContext = context.getApplicationContext();
		sPreferences = sContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The application context given to init.
	 */
	public static Context getContext() {
		return sContext;
	}

	public static String getStringValue(String key, String def) {
		return sPreferences.getString(key, def);
	}

	public static void saveString(String key, String value) {
		// apply writes to disk in the background, but a read right after in this process already
		// sees the new value.
		sPreferences.edit().putString(key, value).apply();
	}

	public static int getIntValue(String key, int def) {
		return sPreferences.getInt(key, def);
	}

	/**
	 * Saves the value; commit writes it synchronously, otherwise it is applied in the background.
	 */
	public static void saveInt(String key, int value, boolean commit) {
		SharedPreferences.Editor editor = sPreferences.edit().putInt(key, value);
		// commit blocks the calling thread until the value is written.
		if (commit)
			editor.commit();
		else
			editor.apply();
	}
}
