package com.zalnovio.app.core.services;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON requests through android-query. A GET when no params are given, otherwise a form POST.
 * The callback runs on the main thread.
 */
public class AjaxCallback {
	private final Context mContext;

	public AjaxCallback(Context context) {
		mContext = context;
	}

	/**
	 * HTTP 200 with a JSON body goes to cb.success; anything else to cb.fail with the server's
	 * "error" text when there is one, else android-query's status message.
	 * A timeout of 0 or less keeps android-query's default.
	 */
	public void ajax(String url, final CallBack<JSONObject> cb, Map<String, ?> params, int timeoutMs) {
		com.androidquery.callback.AjaxCallback<JSONObject> queryCallback = new com.androidquery.callback.AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A 200 whose body is not JSON (json null) counts as a failure.
				if (status.getCode() == 200 && json != null)
					cb.success(json);
				else
					cb.fail(getErrorMessage(status));
			}
		};
		// The timeout is set on the callback before the request starts.
		if (timeoutMs > 0)
			queryCallback.timeout(timeoutMs);

		AQuery query = new AQuery(mContext);
		// Only null params select a GET; an empty map still sends a POST.
		if (params == null)
			query.ajax(url, JSONObject.class, queryCallback);
		else
			query.ajax(url, params, JSONObject.class, queryCallback);
	}

	private static String getErrorMessage(AjaxStatus status) {
		String error = status.getError();
		if (error != null) {
			try {
				JSONObject errorJson = new JSONObject(error);
				// Only a JSON body with an "error" key supplies the message; anything else falls
				// through to the status message.
				if (errorJson.has("error"))
					return errorJson.optString("error");
			} catch (JSONException e) {
				// Not a JSON body: the status message is used.
			}
		}
		return status.getMessage();
	}
}
