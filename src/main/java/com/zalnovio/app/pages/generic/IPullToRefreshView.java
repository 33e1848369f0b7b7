package com.zalnovio.app.pages.generic;

/**
 * A view that can be pulled down to refresh its content.
 */
public interface IPullToRefreshView {

	interface PullToRefreshListener {
		void onRefresh();
	}

	/**
	 * False stops refresh callbacks without removing the listener.
	 */
	boolean isRefreshable();

	void setPullToRefreshListener(PullToRefreshListener listener);

	void setRefreshable(boolean isRefreshable);
}
