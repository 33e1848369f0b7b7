// Stand-in for the unavailable Google Play services analytics library (com.google.android.gms.analytics): only the members the app calls.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance per process; its trackers keep and log every hit at once instead of dispatching it.
 */
public class GoogleAnalytics {
	static final String TAG = "GAv4-StandIn";

	private static GoogleAnalytics sInstance;

	private final Context mContext;
	private final List<Tracker> mTrackers = new ArrayList<Tracker>();
	private int mLocalDispatchPeriod = 1800;

	private GoogleAnalytics(Context context) {
		mContext = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics(context == null ? null : context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Kept for the log only: the stand-in has no dispatch queue, hits are recorded when sent.
	 */
	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
		mLocalDispatchPeriod = dispatchPeriodInSeconds;
		Log.d(TAG, "local dispatch period " + dispatchPeriodInSeconds + "s");
	}

	public Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker(trackingId);
		synchronized (mTrackers) {
			mTrackers.add(tracker);
		}
		Log.d(TAG, "new tracker " + trackingId + " (package " + (mContext == null ? null : mContext.getPackageName())
				+ ", dispatch period " + mLocalDispatchPeriod + "s)");
		return tracker;
	}

	/** Stand-in only: the trackers made so far, so a run can read their sent hits. */
	public List<Tracker> getTrackers() {
		synchronized (mTrackers) {
			return new ArrayList<Tracker>(mTrackers);
		}
	}
}
