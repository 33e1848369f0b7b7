package com.zalnovio.app.pages.data;

import java.util.List;

/**
 * A page: its id, its label and the feeds it shows.
 */
public interface IPageData {

	String getId();

	String getLabel();

	/**
	 * A paged list of items (I) with a header (H), loaded from the server.
	 */
	interface IPageFeedData<H, I> {

		/**
		 * Loads the first page; its items replace the ones kept by the feed.
		 */
		void getFeedInitialItems(IPageFeedCallback<H, I> callback);

		/**
		 * Loads the page after the last one loaded; its items are appended.
		 */
		void getFeedNextItems(IPageFeedCallback<H, I> callback);

		/**
		 * False once the last page has been loaded.
		 */
		boolean hasMoreItems();

		int getFeedItemsCount();

		/**
		 * Positions run from 0 to getFeedItemsCount() - 1.
		 */
		I getFeedItem(int position);

		interface IPageFeedCallback<H, I> {
			/**
			 * @param feedItems the items of this request only (empty when it failed)
			 */
			void getFeedItemsResult(H header, List<I> feedItems, boolean hasMore, boolean success);
		}
	}
}
