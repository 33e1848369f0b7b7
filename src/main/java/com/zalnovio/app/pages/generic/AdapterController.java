package com.zalnovio.app.pages.generic;

import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Fills an ArrayAdapter from a data source, one request at a time: a refresh reloads the first
 * rows, otherwise the next rows are loaded while the source has more.
 */
public class AdapterController<T> {

	public interface AdapterDataSource<T> {

		/**
		 * Loads the first rows (refresh) or the following ones and hands them to
		 * controller.onRowsLoaded.
		 */
		void loadRows(AdapterController<T> controller, boolean refresh);

		boolean hasMoreRows();

		interface OnDataCompletionHandler<T> {
			void handleData(ArrayAdapter<T> adapter, List<T> rowDataDetails, boolean wasRefresh);
		}
	}

	/**
	 * A refresh replaces the adapter's rows; other rows are appended.
	 */
	public static class DefaultDataHandler<T> implements AdapterDataSource.OnDataCompletionHandler<T> {

		@Override
		public void handleData(ArrayAdapter<T> adapter, List<T> rowDataDetails, boolean wasRefresh) {
			if (wasRefresh) {
				adapter.clear();
			}
			// Null rows with a refresh leave the adapter empty.
			if (rowDataDetails != null) {
				adapter.addAll(rowDataDetails);
			}
		}
	}

	private final ArrayAdapter<T> mAdapter;
	private final AdapterDataSource<T> mDataSource;
	private final AdapterDataSource.OnDataCompletionHandler<T> mDataHandler;
	/**
	 * Blocks overlapping loads; only onRowsLoaded clears it.
	 */
	private boolean mLoading = false;

	public AdapterController(ArrayAdapter<T> adapter, AdapterDataSource<T> dataSource,
			AdapterDataSource.OnDataCompletionHandler<T> dataHandler) {
		mAdapter = adapter;
		mDataSource = dataSource;
		mDataHandler = dataHandler;
	}

	/**
	 * Starts a load unless one is running; next rows are asked for only while the source has more.
	 */
	public void loadRows(boolean refresh) {
		// A refresh ignores hasMoreRows but is still dropped while another load runs, e.g. a pull
		// during a next-page load.
		if (mLoading || (!refresh && !mDataSource.hasMoreRows())) {
			return;
		}
		mLoading = true;
		mDataSource.loadRows(this, refresh);
	}

	/**
	 * Called by the data source when a load ends; failed loads leave the adapter unchanged.
	 */
	public void onRowsLoaded(List<T> rows, boolean refresh, boolean success) {
		// Cleared first, also on failure, so a later scroll or pull can try again.
		mLoading = false;
		if (success) {
			mDataHandler.handleData(mAdapter, rows, refresh);
		}
	}
}
