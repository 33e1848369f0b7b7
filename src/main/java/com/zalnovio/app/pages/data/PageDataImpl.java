package com.zalnovio.app.pages.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page data built from the page definition JSON: {"id", "label", "feeds": [feedJson, ...]}.
 * Each feed JSON becomes a feed of type F through buildContentData.
 */
public abstract class PageDataImpl<F> implements IPageData {

	private static final String ID_KEY = "id";
	private static final String LABEL_KEY = "label";
	private static final String FEEDS_KEY = "feeds";

	private final String mId;
	private final String mLabel;
	private final List<F> mFeeds = new ArrayList<F>();

	public PageDataImpl(JSONObject pageJson) {
		mId = getString(pageJson, ID_KEY);
		mLabel = getString(pageJson, LABEL_KEY);

		// A null page JSON or no "feeds" array gives a page with no feeds.
		JSONArray feedsArray = pageJson != null ? pageJson.optJSONArray(FEEDS_KEY) : null;
		if (feedsArray != null) {
			// A non-object entry reaches buildContentData as null.
			for (int i = 0; i < feedsArray.length(); i++) {
				// A feed JSON the subclass cannot build (null) is skipped.
				F feed = buildContentData(feedsArray.optJSONObject(i));
				if (feed != null) {
					mFeeds.add(feed);
				}
			}
		}
	}

	/**
	 * Copies the id and the label of the source only; the copy starts with no feeds.
	 */
	public PageDataImpl(IPageData source) {
		mId = source.getId();
		mLabel = source.getLabel();
	}

	/**
	 * Return null to skip the feed; feedJson may be null.
	 */
	protected abstract F buildContentData(JSONObject feedJson);

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Returns the feed at the given index, or null when there is no such feed.
	 */
	public F getContent(int index) {
		if (index < 0 || index >= mFeeds.size()) {
			return null;
		}
		return mFeeds.get(index);
	}

	/**
	 * Adds the feed as given, null included, unlike the JSON constructor.
	 */
	public void addFeed(F feed) {
		mFeeds.add(feed);
	}

	private static String getString(JSONObject json, String key) {
		// A missing or JSON null value gives null rather than the string "null".
		if (json == null || json.isNull(key)) {
			return null;
		}
		return json.optString(key, null);
	}
}
