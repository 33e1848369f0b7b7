package com.zalnovio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.appx.analytics.IAnalyticsManager;
import com.zalnovio.appx.analytics.Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the app, grouped by subject.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Logging through android.util.Log.
	 */
	public static class Log {
		public static void d(String tag, String msg) {
			android.util.Log.d(tag, msg);
		}

		public static void e(String tag, String msg) {
			android.util.Log.e(tag, msg);
		}

		public static void e(String tag, String msg, Throwable tr) {
			android.util.Log.e(tag, msg, tr);
		}
	}

	/**
	 * Texts of the app. Keys are LMS keys like "{$LoyaltyProgramSend}"; the texts come from
	 * res/raw/texts.json keyed by the bare name ("LoyaltyProgramSend"), and an override JSON of
	 * the same shape wins over them. "{param}" placeholders are filled from the params given.
	 */
	public static class Strings {
		private static final String TAG = "Utils.Strings";
		/**
		 * Only a whole-text match counts: "{$A}" gives "A", "x{$A}" stays as is.
		 */
		private static final Pattern LMS_KEY_PATTERN = Pattern.compile("^\\{\\$(.*)\\}$");

		/**
		 * Loaded once on first use and kept for the life of the process.
		 */
		private static JSONObject sTexts;

		public static void setTranslatedString(TextView textView, String key, JSONObject overrideTranslation) {
			setTranslatedString(textView, key, overrideTranslation, null);
		}

		public static void setTranslatedString(TextView textView, String key, JSONObject overrideTranslation, HashMap<String, String> params) {
			if (textView != null)
				textView.setText(getTranslatedText(key, overrideTranslation, params));
		}

		public static String getTranslatedText(String key, JSONObject overrideTranslation) {
			return getTranslatedText(key, overrideTranslation, null);
		}

		/**
		 * The text of the key with its params filled in, or "" when neither the override nor the
		 * app's texts hold the key.
		 */
		public static String getTranslatedText(String key, JSONObject overrideTranslation, HashMap<String, String> params) {
			if (key == null)
				return "";
			String name = getLMSKeyName(key);
			String text = null;
			// A JSON null is skipped, but an empty override string still wins over the app's
			// texts.
			if (overrideTranslation != null && !overrideTranslation.isNull(name))
				text = overrideTranslation.optString(name, null);
			if (text == null) {
				JSONObject texts = getTexts();
				if (texts != null && !texts.isNull(name))
					text = texts.optString(name, null);
			}
			// Params are not applied to a missing text.
			if (text == null)
				return "";
			if (params != null) {
				// Each "{key}" is replaced everywhere it occurs, and null values become "":
				// "{number} days" with number=3 gives "3 days".
				for (Map.Entry<String, String> param : params.entrySet()) {
					String value = param.getValue() != null ? param.getValue() : "";
					text = text.replace("{" + param.getKey() + "}", value);
				}
			}
			return text;
		}

		public static boolean isBlankString(String text) {
			// Whitespace-only text such as "  " counts as blank.
			return text == null || text.trim().length() == 0;
		}

		/**
		 * Shows the text, or hides the view when the text is blank.
		 */
		public static void setTextToTextView(String text, TextView textView) {
			if (textView == null)
				return;
			if (isBlankString(text)) {
				// GONE, so the hidden view takes no space in the layout.
				textView.setVisibility(View.GONE);
			} else {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}

		public static void setFormattedNumberToTextView(TextView textView, int number) {
			ILocalization localization = Injector.getInstance().inject(ILocalization.class);
			// Plain digits when no ILocalization is registered.
			textView.setText(localization != null ? localization.formatNumber(number) : String.valueOf(number));
		}

		/**
		 * "{$Name}" -> "Name"; any other text is returned as is.
		 */
		public static String getLMSKeyName(String key) {
			if (key == null)
				return null;
			Matcher matcher = LMS_KEY_PATTERN.matcher(key);
			// "{$}" gives the empty name "".
			return matcher.matches() ? matcher.group(1) : key;
		}

		/**
		 * Synchronized so parallel first calls read the file only once. When init has not yet run,
		 * null is returned without caching, so a later call tries again.
		 */
		private static synchronized JSONObject getTexts() {
			if (sTexts == null) {
				Context context = PreferencesWrapper.getContext();
				if (context == null)
					return null;
				sTexts = FileManager.readRawJson(context, R.raw.texts);
			}
			return sTexts;
		}
	}

	public static class UI {
		/**
		 * The leading number of a size text: "14.0sp" gives "14.0" and ".5dp" gives ".5". With no
		 * match, e.g. "sp" or "-3", the font size is left out.
		 */
		private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\s*([0-9]*\\.?[0-9]+)");

		public static int convertDpToPx(int dp) {
			// Rounded to the nearest pixel with the system display metrics; at density 2.0, 10dp
			// gives 20px.
			return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
		}

		/**
		 * Loads the HTML fragment into the WebView as a page styled with the css, the text colour
		 * of colorTag, the link colour of linkColorTag and the background colour of
		 * backgroundColorTag (transparent when null). textSize is a dimension text such as
		 * "14.0sp" whose number is used as the CSS pixel size. Tags are theme tokens of
		 * LayoutApplier; null ones are left out.
		 */
		public static void loadHtmlInWebView(Context context, WebView webView, String html, boolean rtl, String css, String colorTag,
				String linkColorTag, String backgroundColorTag, String textSize, String baseUrl) {
			LayoutApplier layoutApplier = LayoutApplier.getInstance();
			// Margin 0 makes the content start at the view's edge.
			StringBuilder style = new StringBuilder("body{margin:0;");
			if (colorTag != null)
				style.append("color:").append(toCssColor(layoutApplier.getColorForTag(colorTag, "default"))).append(';');
			if (textSize != null) {
				Matcher matcher = NUMBER_PATTERN.matcher(textSize);
				if (matcher.find())
					style.append("font-size:").append(matcher.group(1)).append("px;");
			}
			if (backgroundColorTag != null)
				style.append("background-color:").append(toCssColor(layoutApplier.getColorForTag(backgroundColorTag, "default"))).append(';');
			// The caller's css comes after the generated rules, so at equal specificity it
			// overrides them.
			style.append('}');
			if (linkColorTag != null)
				style.append("a{color:").append(toCssColor(layoutApplier.getColorForTag(linkColorTag, "default"))).append(";}");
			if (css != null)
				style.append(css);

			// dir sets the page direction. The utf-8 meta matches the encoding given to
			// loadDataWithBaseURL. The html is inserted as is.
			String page = "<html dir=\"" + (rtl ? "rtl" : "ltr") + "\"><head><meta charset=\"utf-8\"/>"
					+ "<meta name=\"viewport\" content=\"width=device-width\"/><style>" + style + "</style></head><body>"
					+ (html != null ? html : "") + "</body></html>";
			// Without a background colour the view itself is made transparent, so whatever lies
			// behind it shows through.
			if (backgroundColorTag == null)
				webView.setBackgroundColor(Color.TRANSPARENT);
			// The base URL resolves relative links and images in the fragment.
			webView.loadDataWithBaseURL(baseUrl, page, "text/html", "UTF-8", null);
		}

		private static String toCssColor(int color) {
			// Alpha is dropped because CSS gets #RRGGBB: 0x80FF0000 gives "#FF0000". Locale.US
			// keeps the hex digits ASCII.
			return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
		}
	}

	/**
	 * Dates in the default locale (or the locale given).
	 */
	public static class DateTime {
		/**
		 * Units are seconds. A month counts as 30 days and a year as 365, so 45 days is "1 month"
		 * and 400 days is "1 year".
		 */
		private static final long MINUTE = 60;
		private static final long HOUR = 60 * MINUTE;
		private static final long DAY = 24 * HOUR;
		private static final long MONTH = 30 * DAY;
		private static final long YEAR = 365 * DAY;

		/**
		 * The full day name, e.g. "Monday".
		 */
		public static String dateToDayName(Calendar calendar, Locale locale) {
			return format(calendar, "EEEE", locale);
		}

		/**
		 * E.g. "December 2026".
		 */
		public static String dateToMonthYear(Calendar calendar, Locale locale) {
			return format(calendar, "MMMM yyyy", locale);
		}

		/**
		 * E.g. "12 December 2026", or "2026 December 12" for right-to-left.
		 */
		public static String fullDateToString(Calendar calendar, Locale locale, boolean rtl) {
			return format(calendar, rtl ? "yyyy MMMM d" : "d MMMM yyyy", locale);
		}

		/**
		 * How long ago the time was, e.g. "5 minutes" ("5 minutes ago" with addAgoSuffix), from
		 * the TimeAgo* texts; "just now" for less than a minute or a time in the future.
		 */
		public static String toTimeAgo(long utcSeconds, JSONObject overrideTranslation, boolean addAgoSuffix) {
			// A future time gives a negative value, which lands under MINUTE.
			long seconds = System.currentTimeMillis() / 1000 - utcSeconds;
			if (seconds < MINUTE)
				return Strings.getTranslatedText("{$TimeAgoJustNow}", overrideTranslation);

			String unitKey;
			long number;
			// Whole units rounded down: 7,199 seconds is 1 hour and takes the singular key.
			if (seconds < HOUR) {
				number = seconds / MINUTE;
				unitKey = number == 1 ? "{$TimeAgoMinute}" : "{$TimeAgoMinutes}";
			} else if (seconds < DAY) {
				number = seconds / HOUR;
				unitKey = number == 1 ? "{$TimeAgoHour}" : "{$TimeAgoHours}";
			} else if (seconds < MONTH) {
				number = seconds / DAY;
				unitKey = number == 1 ? "{$TimeAgoDay}" : "{$TimeAgoDays}";
			} else if (seconds < YEAR) {
				number = seconds / MONTH;
				unitKey = number == 1 ? "{$TimeAgoMonth}" : "{$TimeAgoMonths}";
			} else {
				number = seconds / YEAR;
				unitKey = number == 1 ? "{$TimeAgoYear}" : "{$TimeAgoYears}";
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("number", String.valueOf(number));
			String time = Strings.getTranslatedText(unitKey, overrideTranslation, params);
			if (!addAgoSuffix)
				return time;
			// The suffix text can use both {time} and {number}.
			params.put("time", time);
			return Strings.getTranslatedText("{$TimeAgoSuffix}", overrideTranslation, params);
		}

		private static String format(Calendar calendar, String pattern, Locale locale) {
			// A fresh SimpleDateFormat per call, so no instance is shared; a null locale means the
			// default.
			SimpleDateFormat format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
			// Formats in the calendar's own time zone, so the shown day matches the calendar
			// rather than the device zone.
			format.setTimeZone(calendar.getTimeZone());
			return format.format(calendar.getTime());
		}
	}

	/**
	 * Usage reports through the registered IAnalyticsManager (nothing happens when none is).
	 */
	public static class Usages {
		public static void sendAnalytics(String event, String category, String label, boolean nonInteraction) {
			// No registered manager means the event is dropped without notice.
			IAnalyticsManager manager = Injector.getInstance().inject(IAnalyticsManager.class);
			if (manager != null) {
				manager.track(event, new Properties()
						.putValue("category", category)
						.putValue("label", label)
						.putValue("nonInteraction", nonInteraction));
			}
		}

		public static void sendScreenAnalytics(String screenName) {
			IAnalyticsManager manager = Injector.getInstance().inject(IAnalyticsManager.class);
			if (manager != null)
				manager.screen(screenName);
		}
	}

	public static class Keyboard {
		/**
		 * Hides the soft keyboard shown for the view, or for the activity's focused view when the
		 * view is null.
		 */
		public static void hideKeyBoard(Activity activity, View view) {
			if (activity == null)
				return;
			View target = view != null ? view : activity.getCurrentFocus();
			// Falls back to the decor view when nothing has focus, so a window token is still
			// passed.
			if (target == null)
				target = activity.getWindow().getDecorView();
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(target.getWindowToken(), 0);
		}
	}

	public static class Toasts {
		/**
		 * A toast shown in the middle of the screen (not yet shown).
		 */
		public static Toast makeCenterToast(Context context, String text, int duration) {
			Toast toast = Toast.makeText(context, text, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			return toast;
		}
	}

	public static class Navigation {
		private static final String TAG = "Utils.Navigation";

		/**
		 * Opens the URL with an ACTION_VIEW intent; newTask starts it in a new task, a non-null
		 * title goes in EXTRA_TITLE and non-null extras are added.
		 */
		public static void openInternalBrowser(Activity activity, String url, boolean newTask, String title, Bundle extras) {
			// The url must not be null; surrounding spaces are trimmed before parsing.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
			if (newTask)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (title != null)
				intent.putExtra(Intent.EXTRA_TITLE, title);
			if (extras != null)
				intent.putExtras(extras);
			try {
				// When no app can open the URL, this is only logged.
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "No activity to open " + url, e);
			}
		}
	}

	/**
	 * Serializable objects stored as files in the app's files directory.
	 */
	public static class FileManager {
		private static final String TAG = "Utils.FileManager";

		public static void saveObjectToFile(String name, Serializable object, Context context) {
			ObjectOutputStream out = null;
			try {
				// Replaces any existing file of that name. Failures are only logged, so the caller
				// is not told.
				out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)));
				out.writeObject(object);
			} catch (Exception e) {
				Log.e(TAG, "Failed to save " + name, e);
			} finally {
				// Runs even when writing fails; errors while closing are logged too.
				closeQuietly(out);
			}
		}

		/**
		 * The object stored under the name, or null when there is none or it cannot be read.
		 */
		public static Object getObjectFromFile(String name, Context context) {
			File file = new File(context.getFilesDir(), name);
			if (!file.exists())
				return null;
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				// The caller casts the result; any read or class error gives null.
				return in.readObject();
			} catch (Exception e) {
				Log.e(TAG, "Failed to read " + name, e);
				return null;
			} finally {
				closeQuietly(in);
			}
		}

		/**
		 * The JSON data file shipped as a raw resource; an empty object (logged) when it is not JSON.
		 */
		public static JSONObject readRawJson(Context context, int resId) {
			InputStream in = context.getResources().openRawResource(resId);
			// The "\\A" delimiter makes next() return the whole stream. An empty resource gives
			// "", which is not JSON and so yields an empty object.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next() : "";
			// Closing the scanner also closes the resource stream.
			scanner.close();
			try {
				return new JSONObject(text);
			} catch (JSONException e) {
				Log.e(TAG, "Bad data file " + context.getResources().getResourceEntryName(resId), e);
				return new JSONObject();
			}
		}

		public static void deleteObjectFile(String name, Context context) {
			File file = new File(context.getFilesDir(), name);
			// A missing file is not an error; only a failed delete is logged.
			if (file.exists() && !file.delete())
				Log.e(TAG, "Failed to delete " + name);
		}

		private static void closeQuietly(java.io.Closeable closeable) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					Log.e(TAG, "Failed to close", e);
				}
			}
		}
	}

	public static class AsyncTaskUtils {
		/**
		 * Runs the runnable off the main thread, on AsyncTask's thread pool.
		 */
		public static void execute(Runnable runnable) {
			// Runnables on this shared pool can run in parallel, with no order between them.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
		}
	}

	public static class Images {
		/**
		 * The largest power of two that keeps both sides of the decoded bitmap at least the
		 * requested size.
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			int height = options.outHeight;
			int width = options.outWidth;
			int inSampleSize = 1;
			// A non-positive requested size keeps full size.
			if (reqWidth <= 0 || reqHeight <= 0)
				return inSampleSize;
			// outWidth and outHeight must already be filled, e.g. by a bounds-only decode; zeros
			// give 1. For 4000x3000 with a 1000x700 request, 4 gives 1000x750, and 8 would go
			// below the request, so the result is 4.
			while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth)
				inSampleSize *= 2;
			return inSampleSize;
		}
	}

}
