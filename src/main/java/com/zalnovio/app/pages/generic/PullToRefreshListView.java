package com.zalnovio.app.pages.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.zalnovio.app.Utils;

/**
 * A ListView that calls its PullToRefreshListener when, at the top of the list, it is pulled down
 * further than PULL_DISTANCE_DP and released.
 */
public class PullToRefreshListView extends ListView implements IPullToRefreshView {

	/**
	 * Converted to pixels on each release, so the distance scales with screen density.
	 */
	private static final int PULL_DISTANCE_DP = 64;

	private PullToRefreshListener mListener;
	private boolean mRefreshable = true;
	/** Where the pull started (the list was at its top then), or -1 when there is no pull. */
	private float mPullStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// A pull may also start mid-gesture, at the first move after the list reaches its
				// top.
				if (mPullStartY < 0 && isAtTop()) {
					mPullStartY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// The list must still be at its top on release; e.g. start at y 100 and release at
				// 300 is a 200 px pull.
				if (mPullStartY >= 0 && isAtTop() && mRefreshable && mListener != null
						&& ev.getY() - mPullStartY >= Utils.UI.convertDpToPx(PULL_DISTANCE_DP)) {
					mListener.onRefresh();
				}
				mPullStartY = -1;
				break;
			case MotionEvent.ACTION_CANCEL:
				mPullStartY = -1;
				break;
			default:
				break;
		}
		// Always passed on, so the list still scrolls and handles taps.
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// An empty list counts as at the top; otherwise the first row must sit at or below the top
		// padding.
		return getChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean isRefreshable() {
		return mRefreshable;
	}

	@Override
	public void setPullToRefreshListener(PullToRefreshListener listener) {
		mListener = listener;
	}

	@Override
	public void setRefreshable(boolean isRefreshable) {
		mRefreshable = isRefreshable;
	}
}
