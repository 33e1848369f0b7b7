package com.zalnovio.app.core.services;

/**
 * Maps service keys (e.g. "LOYALTY_PROGRAM_RECEIPT_POST") to the server entries behind them.
 */
public interface IServiceMap {
	/**
	 * ServiceMap returns null for a key it does not hold.
	 */
	ServiceEntry getServiceEntry(String key);

	interface ServiceEntry {
		/**
		 * The full URL: the server base followed by the entry's path.
		 */
		String getUrl();
	}
}
