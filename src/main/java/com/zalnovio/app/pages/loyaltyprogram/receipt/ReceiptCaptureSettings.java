/*
 * Stores receipt-capture preferences in one private SharedPreferences file named "receipt_capture"
 * through static getters and setters that need only a Context. Each setter commits its change
 * synchronously before returning. Each getter returns 0 or false while its key has never been
 * written.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public class ReceiptCaptureSettings {
	private static final String PREF_NAME = "receipt_capture";
	private static final String FLASH_TOGGLE = "flash_toggle2";
	private static final String LAUNCH_CAMERA_ON_START = "launch_camera_on_start";
	private static final String HAS_CAMERA_TIPS_SHOWN = "has_camera_tips_shown";
	/**
	 * Key names exposed to other classes in this package.
	 */
	protected static final String IMAGE_WIDTH = "image_width";
	protected static final String IMAGE_HEIGHT = "image_height";
	private static final String DISPLAY_ROTATION = "display_rotation";
	
	/**
	 * Shared listener that only ever turns the option on: it marks the clicked view selected and
	 * stores true, and never clears either.
	 */
	public static final View.OnClickListener LAUNCH_CAMERA_ON_START_LISTENER = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.setSelected(true);
			setLaunchCameraOnStart(view.getContext(), true);
		}
	};
	
	public static int getDisplayRotation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Defaults to 0 when no rotation has been stored.
		return prefs.getInt(DISPLAY_ROTATION, 0);
	}
	
	public static int getFlashToggle(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(FLASH_TOGGLE, 0);
	}

	public static boolean hasSeenTips(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(HAS_CAMERA_TIPS_SHOWN, false);
	}
	
	public static void setDisplayRotation(Context context, int value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit writes to disk before returning, so a read made right after this call sees the
		// new value.
		prefs.edit().putInt(DISPLAY_ROTATION, value).commit();
	}
	
	public static void setFlashToggle(Context context, int value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().putInt(FLASH_TOGGLE, value).commit();
	}

	public static void setHasSeenTips(Context context, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(HAS_CAMERA_TIPS_SHOWN, value).commit();
	}

	public static void setLaunchCameraOnStart(Context context, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(LAUNCH_CAMERA_ON_START, value).commit();
	}
	
	public static boolean shouldLaunchCameraOnStart(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(LAUNCH_CAMERA_ON_START, false);
	}
}
