package com.zalnovio.app;

import android.content.res.Resources;
import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public class DeviceSettings {
	private static final int TABLET_SMALLEST_WIDTH_DP = 600;

	private DeviceSettings() {
	}

	/**
	 * True on Honeycomb itself as well as on later versions.
	 */
	public static boolean isSdkGreaterThanHoneyComb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isSdkGreaterThanJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isSdkEqualOrGreaterThanLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * True when the smallest screen width is at least 600dp.
	 */
	public static boolean isTablet() {
		// Uses the system-wide configuration, so no context is needed.
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
	}
}
