// Stand-in for the unavailable Google Play services analytics library (com.google.android.gms.analytics): only the members the app calls.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders of hit parameter maps, with the measurement protocol keys of the real library.
 */
public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> mParams = new LinkedHashMap<String, String>();

		public EventBuilder() {
			mParams.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			put("&ev", Long.toString(value));
			return this;
		}

		public EventBuilder setNonInteraction(boolean nonInteraction) {
			put("&ni", nonInteraction ? "1" : "0");
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(mParams);
		}

		private void put(String key, String value) {
			if (value == null) {
				mParams.remove(key);
			} else {
				mParams.put(key, value);
			}
		}
	}

	public static class AppViewBuilder {
		private final Map<String, String> mParams = new LinkedHashMap<String, String>();

		public AppViewBuilder() {
			mParams.put("&t", "screenview");
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(mParams);
		}
	}
}
