package com.zalnovio.app.core.services;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Builds request URLs by appending parameters as a URL-encoded query string.
 */
public class UrlGenerator {
	private static final UrlGenerator sInstance = new UrlGenerator();

	private UrlGenerator() {
	}

	public static UrlGenerator getInstance() {
		return sInstance;
	}

	/**
	 * Appends each parameter (JSON null values skipped) after "?", or after "&" when the URL
	 * already has a query.
	 */
	public String generateUrl(String url, JSONObject params) {
		// Null params return the URL unchanged.
		if (url == null || params == null)
			return url;
		StringBuilder builder = new StringBuilder(url);
		// "a?x=1" with {y:2} gives "a?x=1&y=2", and "a" gives "a?y=2".
		char separator = url.indexOf('?') >= 0 ? '&' : '?';
		Iterator<String> keys = params.keys();
		// Parameters follow the JSONObject's key order.
		while (keys.hasNext()) {
			String key = keys.next();
			// JSON null values are left out; other values are sent as their text.
			if (params.isNull(key))
				continue;
			// URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
			builder.append(separator).append(encode(key)).append('=').append(encode(params.optString(key)));
			separator = '&';
		}
		return builder.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
