package com.zalnovio.app;

/**
 * Number formatting for the user's locale.
 */
public interface ILocalization {
	/**
	 * Implementations return display text for the user's locale.
	 */
	String formatNumber(int number);

	String formatNumber(float number);
}
