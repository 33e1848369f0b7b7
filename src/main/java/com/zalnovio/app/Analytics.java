/*
 * Builds analytics records and collects them. A caller fills an AnalyticsBuilderObject.Builder
 * with a category, an action and a scheme type, calls build, and passes the result to an
 * IAnalytics implementation. AnalyticsRecorder is that implementation here: it appends each record
 * to an in-memory list under its own lock and writes the record to the debug log.
 */
package com.zalnovio.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Global analytics records: what the app's screens report through IAnalytics.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public interface IAnalytics {
		void addGlobalAnalyticsRecord(AnalyticsBuilderObject record);
	}

	/**
	 * One record: a category, an action and the scheme type it concerns.
	 */
	public static class AnalyticsBuilderObject {
		private final int mCategory;
		private final int mAction;
		private final String mSchemeType;

		/**
		 * Copies the builder's values at build time, so later builder calls do not change a record
		 * already built. An int that was never set stays 0, and an unset scheme type stays null.
		 */
		private AnalyticsBuilderObject(Builder builder) {
			mCategory = builder.mCategory;
			mAction = builder.mAction;
			mSchemeType = builder.mSchemeType;
		}

		@Override
		public String toString() {
			return "category=" + mCategory + ", action=" + mAction + ", schemeType=" + mSchemeType;
		}

		public static class Builder {
			private int mCategory;
			private int mAction;
			private String mSchemeType;

			public Builder() {
			}

			public Builder category(int category) {
				mCategory = category;
				return this;
			}

			public Builder action(int action) {
				mAction = action;
				return this;
			}

			public Builder schemeType(String schemeType) {
				mSchemeType = schemeType;
				return this;
			}

			public AnalyticsBuilderObject build() {
				return new AnalyticsBuilderObject(this);
			}
		}
	}

	/**
	 * Keeps every record in order of arrival and logs it.
	 */
	public static class AnalyticsRecorder implements IAnalytics {
		private final List<AnalyticsBuilderObject> mRecords = new ArrayList<AnalyticsBuilderObject>();

		@Override
		public synchronized void addGlobalAnalyticsRecord(AnalyticsBuilderObject record) {
			mRecords.add(record);
			Utils.Log.d(TAG, "Global analytics record: " + record);
		}
	}
}
