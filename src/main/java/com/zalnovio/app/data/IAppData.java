package com.zalnovio.app.data;

/**
 * App-wide display data.
 */
public interface IAppData {
	/**
	 * True when views should use their right-to-left layouts.
	 */
	boolean isRtl();
}
