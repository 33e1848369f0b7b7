/*
 * Robolectric tests of analytics and of the calendar strip. The first launches the app with a
 * registered customer, clicks the loyalty footer and opens the credit history page. It then checks
 * the Google Analytics hits (event action, category, tracking id, non-interaction flag, screen
 * view) and the events queued in the on-device "mixpanel" database. The other two add a
 * CalendarView to the activity and check its month header, a day strip that starts on the first of
 * the month and runs six months, today's highlight, the day reported after a click, and the day
 * numbers under a French default locale.
 */
package com.zalnovio.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalnovio.app.pages.loyaltyprogram.LPMainFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPCreditHistoryFragment;
import com.zalnovio.app.views.CalendarView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Analytics reaching both integrations, and the calendar strip control. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndCalendarTest {
	/**
	 * One app harness per test instance; stop() after each test shuts it down.
	 */
	private final AppRun run = new AppRun();

	@After
	public void stop() {
		run.stop();
	}

	/** The events Mixpanel keeps queued on the device (its "mixpanel" database), whatever its endpoint. */
	private String mixpanelQueue() {
		File db = run.context.getDatabasePath("mixpanel");
		// Until the database exists the queue reads as empty, so waitFor keeps polling.
		if (!db.exists()) {
			return "";
		}
		StringBuilder all = new StringBuilder();
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery("SELECT data FROM events", null)) {
			while (c.moveToNext()) {
				all.append(c.getString(0)).append('\n');
			}
		} catch (RuntimeException e) {
			return "";
		}
		return all.toString();
	}

	/**
	 * Returns the first sent hit whose field equals the value; when there is none, the assertion
	 * message lists every sent hit.
	 */
	private static Map<String, String> hit(Tracker tracker, String key, String value) {
		for (Map<String, String> h : tracker.getSentHits()) {
			if (value.equals(h.get(key))) {
				return h;
			}
		}
		throw new AssertionError("no hit with " + key + "=" + value + " in " + tracker.getSentHits());
	}

	@Test
	public void screensAndClicksReachGoogleAnalyticsAndMixpanel() {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(run.context);
		// The tracker count is taken before launch, so the tracker the app creates is the one at
		// index "before".
		int before = ga.getTrackers().size();
		run.saveRegisteredCustomer("Dana", 10);
		MainActivity activity = run.launch();
		run.waitForPage(activity, LPMainFragment.class);
		// Waits for the app to register its tracker, since the tracker is created after the page
		// appears.
		run.waitFor(() -> ga.getTrackers().size() > before);
		Tracker tracker = ga.getTrackers().get(before);

		// The footer click is expected to produce the "scanreciept_click" event checked below.
		activity.findViewById(R.id.loyalty_program_footer_layout).performClick();
		shadowOf(activity).clickMenuItem(15);
		run.waitForPage(activity, LPCreditHistoryFragment.class);
		// Gives the hits from the click and the new screen time to be recorded before they are
		// read.
		run.settle(500);

		Map<String, String> click = hit(tracker, "&ea", "frequentbuyer.main.scanreciept_click");
		assertEquals("UA-000000-1", click.get("&tid"));
		assertEquals("frequentbuyer.main", click.get("&ec"));
		// A normal click carries no non-interaction field at all.
		assertNull(click.get("&ni"));
		assertEquals("screenview", hit(tracker, "&cd", "frequentbuyer.myrewards_screen").get("&t"));

		// A click without a category still names one (the default), and a non-interaction is marked.
		Utils.Usages.sendAnalytics("frequentbuyer.test_view", null, null, true);
		Map<String, String> view = hit(tracker, "&ea", "frequentbuyer.test_view");
		// With a null category the hit still has the field, set to the empty string, and true
		// marks it non-interactive as "1".
		assertEquals("", view.get("&ec"));
		assertEquals("1", view.get("&ni"));

		// The screen view is the last of these events, so once it is queued the click can be
		// checked too. (?s) lets ".*" span the newlines between the joined rows.
		run.waitFor(() -> mixpanelQueue().contains("\"Viewed frequentbuyer.myrewards_screen Screen\""));
		String queue = mixpanelQueue();
		assertTrue(queue, queue.matches("(?s).*\"frequentbuyer.main.scanreciept_click\".*"));
		assertTrue(queue, queue.matches("(?s).*\"category\":\"frequentbuyer.main\".*\"token\":\"stand-in-token\".*"));
	}

	@Test
	public void calendarStripStartsAtTheFirstHighlightsTodayAndReportsThePickedDay() {
		MainActivity activity = run.launch();
		CalendarView calendar = new CalendarView(activity, null);
		activity.addContentView(calendar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		List<String> picked = new ArrayList<String>();
		calendar.setCalendarViewListener(picked::add);
		// Gives the strip time to lay out and to report the initial day.
		run.settle(300);

		Calendar today = Calendar.getInstance();
		Calendar first = (Calendar) today.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		Calendar end = (Calendar) first.clone();
		// The strip's range runs from the first of this month to the same date six months later.
		end.add(Calendar.MONTH, 6);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(today.getTime()), ((TextView) calendar.getChildAt(0)).getText().toString());
		TextView date = (TextView) calendar.getChildAt(2);
		assertEquals(new SimpleDateFormat("d MMMM yyyy").format(today.getTime()), date.getText().toString());
		// The listener is called once on start with today, in yyyy-MM-dd form.
		assertEquals(iso.format(today.getTime()), picked.get(0));

		RecyclerView strip = (RecyclerView) calendar.getChildAt(1);
		// Expects one cell per day. For example, March 1 to September 1 is 184 days, and rounding
		// absorbs the hour a daylight-saving change adds to or takes from the span.
		assertEquals(Math.round((end.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0), strip.getAdapter().getItemCount());
		// Position 0 is the first of the month, so today sits at its day of the month minus one.
		int todayAt = today.get(Calendar.DAY_OF_MONTH) - 1;
		int other = -1;
		// Only cells currently laid out are checked, each against the day its adapter position
		// stands for.
		for (int i = 0; i < strip.getChildCount(); i++) {
			int position = strip.getChildAdapterPosition(strip.getChildAt(i));
			Calendar day = (Calendar) first.clone();
			day.add(Calendar.DATE, position);
			View cell = strip.getChildAt(i);
			assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), ((TextView) cell.findViewById(R.id.day_number)).getText().toString());
			// The day name is the first letter of the full weekday name.
			assertEquals(new SimpleDateFormat("EEEE").format(day.getTime()).substring(0, 1), ((TextView) cell.findViewById(R.id.day_name)).getText().toString());
			// Only today's day number has a background.
			assertEquals(position == todayAt, cell.findViewById(R.id.day_number).getBackground() != null);
			// Keeps the last visible position that is not today, to be clicked below.
			other = position != todayAt ? position : other;
		}
		// Today must be laid out, and at least one other day must be visible to click.
		assertTrue(strip.findViewHolderForAdapterPosition(todayAt) != null && other >= 0);

		// Clicking another day must report that day, update the date text and move the highlight
		// away from today.
		strip.findViewHolderForAdapterPosition(other).itemView.findViewById(R.id.day_number).performClick();
		run.settle(300);
		Calendar day = (Calendar) first.clone();
		day.add(Calendar.DATE, other);
		assertEquals(iso.format(day.getTime()), picked.get(picked.size() - 1));
		assertEquals(new SimpleDateFormat("d MMMM yyyy").format(day.getTime()), date.getText().toString());
		assertNotNull(strip.findViewHolderForAdapterPosition(other).itemView.findViewById(R.id.day_number).getBackground());
		assertNull(strip.findViewHolderForAdapterPosition(todayAt).itemView.findViewById(R.id.day_number).getBackground());
	}

	@Test
	public void calendarStripShowsEachCellsOwnDayInAnotherLocale() {
		Locale locale = Locale.getDefault();
		// The default locale is switched and restored in finally, so later tests are not affected.
		Locale.setDefault(Locale.FRANCE);
		try {
			MainActivity activity = run.launch();
			CalendarView calendar = new CalendarView(activity, null);
			activity.addContentView(calendar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			calendar.setCalendarViewListener(new ArrayList<String>()::add);
			run.settle(300);
			RecyclerView strip = (RecyclerView) calendar.getChildAt(1);
			assertTrue(strip.getChildCount() > 1);
			for (int i = 0; i < strip.getChildCount(); i++) {
				Calendar day = Calendar.getInstance();
				day.set(Calendar.DAY_OF_MONTH, 1);
				// Each cell's expected day is worked out from the first of the month plus its own
				// adapter position.
				day.add(Calendar.DATE, strip.getChildAdapterPosition(strip.getChildAt(i)));
				assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), ((TextView) strip.getChildAt(i).findViewById(R.id.day_number)).getText().toString());
			}
		} finally {
			Locale.setDefault(locale);
		}
	}
}
