/*
 * Eagerly made singleton holding the app's package name and version name; both getters return null
 * until init runs with a Context.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalnovio.app.Utils;

/**
 * Identity of the running app: its id (the package name) and version name.
 */
public class AppEngine {
	private static final String TAG = "AppEngine";
	private static final AppEngine sInstance = new AppEngine();

	private String mAppId;
	private String mAppVersion;

	private AppEngine() {
	}

	public static AppEngine getInstance() {
		return sInstance;
	}

	public static void init(Context context) {
		sInstance.mAppId = context.getPackageName();
		try {
			// On NameNotFoundException the error is logged and the version keeps its old value,
			// null at first, while the id is already set.
			sInstance.mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.Log.e(TAG, "Package info not found", e);
		}
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAppVersion() {
		return mAppVersion;
	}
}
