package com.zalnovio.app.data;

/**
 * The kind of navigation the app shows around its pages.
 */
public interface INavigationProvider {
	/**
	 * An int code for the navigation kind; AppData reads it from the settings.
	 */
	int getNavigationType();
}
