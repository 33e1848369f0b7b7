package com.zalnovio.app.core.services;

/**
 * Result of an asynchronous request: success with its result or fail with an error message.
 */
public abstract class CallBack<T> {
	/**
	 * AjaxCallback calls exactly one of the two per request.
	 */
	public abstract void success(T result);

	public abstract void fail(String errorMsg);
}
