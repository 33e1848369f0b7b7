package com.zalnovio.app;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats numbers with the default locale's grouping; floats keep up to two fraction digits.
 */
public class Localization implements ILocalization {

	/**
	 * The context is not used; formats follow Locale.getDefault() at each call.
	 */
	public Localization(Context context) {
	}

	@Override
	public String formatNumber(int number) {
		// A new format on each call follows locale changes and shares no instance between threads.
		NumberFormat format = NumberFormat.getIntegerInstance(Locale.getDefault());
		format.setGroupingUsed(true);
		return format.format(number);
	}

	@Override
	public String formatNumber(float number) {
		NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
		format.setGroupingUsed(true);
		format.setMinimumFractionDigits(0);
		// E.g. 1234.567f gives "1,234.57" in an English locale, and 5f gives "5".
		format.setMaximumFractionDigits(2);
		// Through the float's decimal text, so 12.1f is 12.1 and not 12.100000381...
		return format.format(Double.parseDouble(Float.toString(number)));
	}
}
