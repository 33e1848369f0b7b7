package com.zalnovio.app.pages.data;

import android.util.Pair;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed loaded page by page from the server entry named by getServiceMapKey(). The server
 * answers {"content": [...], "next": "<url of the next page>"}; the subclass's response handler
 * turns the answer into a header and items. The feed keeps every item loaded so far.
 */
public abstract class PageFeedImpl<H, I> implements IPageData.IPageFeedData<H, I>, Cloneable {

	private static final String OFFSET_KEY = "offset";
	private static final String TAKE_KEY = "take";
	private static final String NEXT_KEY = "next";
	/**
	 * Used by both initial and next requests unless getTakeSize is overridden.
	 */
	private static final int DEFAULT_TAKE_SIZE = 20;

	public enum CacheMethod {
		/** Always fetched from the server; the result replaces nothing cached (the feed keeps no cache). */
		Replace_Not_Cached
	}

	/**
	 * Turns a server answer into the feed's header and the items of that answer.
	 */
	public static abstract class IResponseHandler<H, I> {
		/**
		 * previousHeader is the header of the last successful answer, null before the first. A
		 * null item list counts as empty.
		 */
		protected abstract Pair<H, List<I>> parseResult(JSONObject resultJson, H previousHeader);
	}

	private List<I> mItems = new ArrayList<I>();
	private H mHeader;
	private String mNextUrl;

	/**
	 * @param feedJson the feed definition, may be null; the base feed reads nothing from it
	 *        (subclasses read their own keys).
	 */
	public PageFeedImpl(JSONObject feedJson) {
	}

	protected abstract String getServiceMapKey();

	public abstract IResponseHandler<H, I> getResponseHandler();

	/**
	 * Adds the feed's own request parameters to the offset and take; the base feed has none.
	 */
	protected void getParams(JSONObject params) throws JSONException {
	}

	@Override
	public void getFeedInitialItems(IPageFeedCallback<H, I> callback) {
		// Offset 0 and never the next URL, so a refresh always restarts from the first page.
		getFeedItemsInner(callback, 0, getTakeSize(), true, false, CacheMethod.Replace_Not_Cached);
	}

	@Override
	public void getFeedNextItems(IPageFeedCallback<H, I> callback) {
		// Offset is the number of items kept, e.g. 40 after two pages of 20; it is used only when
		// the last answer gave no next URL.
		getFeedItemsInner(callback, mItems.size(), getTakeSize(), false, true, CacheMethod.Replace_Not_Cached);
	}

	/**
	 * Requests one page of items.
	 *
	 * @param replaceItems true: the items of the answer replace the kept ones; false: appended
	 * @param useNextUrl true: the next URL given by the last answer is requested (when there is
	 *        one) instead of the service URL with offset and take
	 * @param cacheMethod the feed keeps no cache, so every request goes to the server
	 */
	protected void getFeedItemsInner(final IPageFeedCallback<H, I> callback, int offset, int take,
			final boolean replaceItems, boolean useNextUrl, CacheMethod cacheMethod) {

		String url;
		// The next URL is requested as given, without offset, take or the feed's own params.
		if (useNextUrl && mNextUrl != null) {
			url = mNextUrl;
		} else {
			JSONObject params = new JSONObject();
			try {
				params.put(OFFSET_KEY, offset);
				params.put(TAKE_KEY, take);
				getParams(params);
			} catch (JSONException e) {
				// A param that cannot be put ends the request as a failure with no network call.
				callback.getFeedItemsResult(mHeader, new ArrayList<I>(), hasMoreItems(), false);
				return;
			}
			String serviceUrl = Injector.getInstance().inject(IServiceMap.class)
					.getServiceEntry(getServiceMapKey()).getUrl();
			url = UrlGenerator.getInstance().generateUrl(serviceUrl, params);
		}

		new AjaxCallback(PreferencesWrapper.getContext()).ajax(url, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject result) {
				Pair<H, List<I>> parsed = getResponseHandler().parseResult(result, mHeader);
				// A null item list from the handler counts as an empty page.
				List<I> items = parsed.second != null ? parsed.second : new ArrayList<I>();

				// Replaced even on a next page, so a handler that wants to keep it returns
				// previousHeader.
				mHeader = parsed.first;
				if (replaceItems) {
					// Cleared only after parsing, so a handler that throws leaves the kept items
					// as they were.
					mItems.clear();
				}
				mItems.addAll(items);
				// A missing, null or empty "next" means this was the last page.
				String nextUrl = result.isNull(NEXT_KEY) ? null : result.optString(NEXT_KEY);
				mNextUrl = (nextUrl == null || nextUrl.length() == 0) ? null : nextUrl;

				// The callback gets only this answer's items; the full list is read through
				// getFeedItem.
				callback.getFeedItemsResult(mHeader, items, hasMoreItems(), true);
			}

			@Override
			public void fail(String errorMsg) {
				// The kept items and the next URL stay as they were.
				callback.getFeedItemsResult(mHeader, new ArrayList<I>(), hasMoreItems(), false);
			}
		}, null, -1);
	}

	public int getTakeSize() {
		return DEFAULT_TAKE_SIZE;
	}

	/**
	 * The URL of the page after the last one loaded, or null when there is none.
	 */
	public String getNextUrl() {
		return mNextUrl;
	}

	@Override
	public boolean hasMoreItems() {
		// True exactly while the last successful answer gave a non-empty next URL.
		return mNextUrl != null;
	}

	@Override
	public int getFeedItemsCount() {
		return mItems.size();
	}

	@Override
	public I getFeedItem(int position) {
		// Throws IndexOutOfBoundsException outside 0..getFeedItemsCount() - 1.
		return mItems.get(position);
	}

	/**
	 * A feed with the same settings and no loaded items, header or next page.
	 */
	@Override
	public IPageData.IPageFeedData<H, I> clone() {
		try {
			@SuppressWarnings("unchecked")
			PageFeedImpl<H, I> copy = (PageFeedImpl<H, I>) super.clone();
			copy.mItems = new ArrayList<I>();
			copy.mHeader = null;
			copy.mNextUrl = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
