/*
 * Answers whether the default locale is right to left and which navigation type is saved in the
 * preferences; the context given to the constructor is not used.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zalnovio.app.core.PreferencesWrapper;

import java.util.Locale;

/**
 * Layout direction from the default locale; navigation type from the "NAVIGATION_TYPE" setting.
 */
public class AppData implements IAppData, INavigationProvider {
	private static final String NAVIGATION_TYPE_KEY = "NAVIGATION_TYPE";

	public AppData(Context context) {
	}

	@Override
	public boolean isRtl() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	@Override
	public int getNavigationType() {
		// 0 is passed as the fallback value.
		return PreferencesWrapper.getIntValue(NAVIGATION_TYPE_KEY, 0);
	}
}
