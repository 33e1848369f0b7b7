package com.zalnovio.app.pages.generic;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.pages.data.IPageData;
import com.zalnovio.app.pages.loyaltyprogram.ILPController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A page listing the items of the controller's active feed (F) as rows of type I. The list view
 * (R.id.adapter_view of getStubId()) gets the header as its header view; rows are loaded on
 * creation, when the list is scrolled to its end and when it is pulled to refresh.
 * Header and rows use the lowest type of their maps.
 */
public abstract class BaseListFragment<F extends IPageData.IPageFeedData<?, ?>, I> extends ConduitFragment {

	/** Key of the row views' view holder (setTag(int, Object)). */
	public static final int VIEW_HOLDER_TAG = R.id.view_holder_tag;

	private final ILPController mController;
	private AdapterController<I> mAdapterController;

	public BaseListFragment(ILPController controller) {
		super();
		mController = controller;
	}

	/** Header type -> (LTR layout, RTL layout); null or empty for no header. */
	public abstract Map<Integer, Pair<Integer, Integer>> getHeaderViewTypesMap();

	/**
	 * Fills the header view from the feed.
	 *
	 * @return whether the header can be selected in the list
	 */
	public abstract boolean bindHeaderView(View headerView, F feed, int headerType);

	/** Row type -> (LTR layout, RTL layout). */
	public abstract Map<Integer, Pair<Integer, Integer>> getRowViewTypesMap();

	/** Called once for each newly inflated row view, before it is first bound. */
	public abstract void processNewRowType(View view, int rowType);

	public abstract void bindRow(View rowView, int rowType, I item, int position, ViewGroup parent);

	/** The layout holding the list view R.id.adapter_view. */
	protected abstract int getStubId();

	public AdapterController.AdapterDataSource.OnDataCompletionHandler<I> getDataHandler() {
		return new AdapterController.DefaultDataHandler<I>();
	}

	protected JSONObject getFeedOverrideTranslation() {
		return mController.getFeedOverrideTranslation();
	}

	/**
	 * A null view or a null or empty value leaves the text as it is.
	 */
	protected void setValueIfNotEmpty(TextView textView, String value) {
		if (textView != null && !TextUtils.isEmpty(value)) {
			textView.setText(value);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getStubId(), container, false);
		ListView listView = (ListView) rootView.findViewById(R.id.adapter_view);
		// The cast is not checked at run time.
		final F feed = (F) mController.getActiveFeed();
		// Held with wildcards so requestFeedItems can capture the feed's header and item types.
		final IPageData.IPageFeedData<?, ?> rowsFeed = feed;

		Map<Integer, Pair<Integer, Integer>> headerTypes = getHeaderViewTypesMap();
		if (headerTypes != null && !headerTypes.isEmpty()) {
			// Only the lowest header type is used; the others are ignored.
			int headerType = Collections.min(headerTypes.keySet());
			View headerView = inflater.inflate(getLayout(headerTypes.get(headerType)), listView, false);
			boolean selectable = bindHeaderView(headerView, feed, headerType);
			// Added before setAdapter, which older platform versions require for header views.
			listView.addHeaderView(headerView, null, selectable);
		}

		Map<Integer, Pair<Integer, Integer>> rowTypes = getRowViewTypesMap();
		// Throws on an empty row map, so every page needs at least one row type.
		final int rowType = Collections.min(rowTypes.keySet());
		// Chosen once per view creation, from the RTL setting at that time.
		final int rowLayout = getLayout(rowTypes.get(rowType));

		ArrayAdapter<I> adapter = new ArrayAdapter<I>(inflater.getContext(), 0, new ArrayList<I>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;
				// Recycled views were already processed; with a single row type any convertView
				// fits the layout.
				if (rowView == null) {
					rowView = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
					processNewRowType(rowView, rowType);
				}
				// The header wrapper maps positions, so position here indexes the adapter's own
				// rows.
				bindRow(rowView, rowType, getItem(position), position, parent);
				return rowView;
			}
		};

		mAdapterController = new AdapterController<I>(adapter, new AdapterController.AdapterDataSource<I>() {
			@Override
			public void loadRows(AdapterController<I> controller, boolean refresh) {
				requestFeedItems(rowsFeed, controller, refresh);
			}

			@Override
			public boolean hasMoreRows() {
				// Uses the feed captured at creation, not one fetched later from the controller.
				return feed.hasMoreItems();
			}
		}, getDataHandler());

		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row is on screen: load the next rows (only when the feed has more).
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					mAdapterController.loadRows(false);
				}
			}
		});

		// Only a layout whose list is an IPullToRefreshView gets pull-to-refresh.
		if (listView instanceof IPullToRefreshView) {
			IPullToRefreshView pullToRefreshView = (IPullToRefreshView) listView;
			pullToRefreshView.setRefreshable(true);
			pullToRefreshView.setPullToRefreshListener(new IPullToRefreshView.PullToRefreshListener() {
				@Override
				public void onRefresh() {
					mAdapterController.loadRows(true);
				}
			});
		}

		// The first load is a refresh, so it replaces anything the adapter holds.
		mAdapterController.loadRows(true);
		return rootView;
	}

	/**
	 * Asks the feed for its first (refresh) or next items and passes them on as rows; an answer
	 * arriving after the view is gone is dropped.
	 */
	private <H, X> void requestFeedItems(IPageData.IPageFeedData<H, X> feed, final AdapterController<I> controller,
			final boolean refresh) {
		IPageData.IPageFeedData.IPageFeedCallback<H, X> callback = new IPageData.IPageFeedData.IPageFeedCallback<H, X>() {
			@Override
			@SuppressWarnings("unchecked")
			public void getFeedItemsResult(H header, List<X> feedItems, boolean hasMore, boolean success) {
				// The unchecked cast takes the feed's items as rows of type I. An answer after the
				// view is gone counts as failed: the adapter is left alone, but loading is still
				// reset.
				controller.onRowsLoaded((List<I>) (List<?>) feedItems, refresh, success && getView() != null);
			}
		};

		if (refresh) {
			feed.getFeedInitialItems(callback);
		} else {
			feed.getFeedNextItems(callback);
		}
	}

	private int getLayout(Pair<Integer, Integer> layouts) {
		boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
		// second is the RTL layout, first the LTR one.
		return rtl ? layouts.second : layouts.first;
	}
}
