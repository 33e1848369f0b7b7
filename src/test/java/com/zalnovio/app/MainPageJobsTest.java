/*
 * Checks the main loyalty page of a registered customer against the LoyaltyServer started by
 * AppRun: the points bar and "+N" gain badge, the title messages measured against the 300-point
 * card price, the gift card pager with its flip and next-page loading, and claiming. Each test
 * seeds the customer, launches MainActivity, waits for LPMainFragment and lets 3 s of app clock
 * pass. A new balance reaches the page only by changing it on the server and launching again.
 */
package com.zalnovio.app;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnovio.app.pages.loyaltyprogram.LPMainFragment;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Points and progress, gift cards and the claim, on MAIN of a registered customer. */
@RunWith(RobolectricTestRunner.class)
public class MainPageJobsTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own server.
	 */
	private final AppRun run = new AppRun();
	private MainActivity activity;
	private String token;

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * The registration is saved before launch, so the app starts straight on the customer's MAIN
	 * page.
	 */
	private void open(int points) {
		token = run.saveRegisteredCustomer("Dana", points);
		activity = run.launch();
		run.waitForPage(activity, LPMainFragment.class);
		run.settle(3000);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private ViewPager pager() {
		return (ViewPager) view(R.id.cards_list_pager);
	}

	private View page(int position) {
		// Card pages are tagged with their adapter position, so this finds a page only while the
		// pager holds its view.
		return pager().findViewWithTag(position);
	}

	private boolean shown(View page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A finger put down on the view, moved by (dx, dy) and lifted. */
	private static void touch(View v, float dx, float dy) {
		// All events share one down time; a zero offset sends no MOVE, making a tap. For dx -150
		// the moves reach x 162.5, 125, 87.5 and 50 in 20 ms steps, and the finger lifts at 50
		// after 100 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
		for (int i = 1; i <= 4 && (dx != 0 || dy != 0); i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 200 + dx * i / 4, 50 + dy * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 50 + dy, 0));
	}

	/** Claims a card on the stand-in as another device of the customer would. */
	private void claimOnServer() throws Exception {
		// Uses the customer's token from outside the app; any answer but 200 fails the setup.
		HttpURLConnection c = (HttpURLConnection) new URL(run.server.getBaseUrl() + "/loyalty/giftcards/claim").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("accessToken=" + token).getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void pointsFillTheBarTowardTheCardAndOnlyAGainShowsPlusN() {
		open(120);
		ProgressBar bar = (ProgressBar) view(R.id.card_points_progress_bar);
		// 120 of the 300-point price fills the bar to 120/300, and a first view counts the whole
		// balance as gained.
		assertEquals("120", text(R.id.points_value));
		assertEquals("300", text(R.id.total_points_value));
		assertEquals(300, bar.getMax());
		assertEquals(120, bar.getProgress());
		assertEquals("+120", text(R.id.additional_points));

		// The pocket is dragged down and springs back.
		View content = view(R.id.content_layout);
		// A 100-pixel drag moves the content down; 500 ms of clock lets it return to rest.
		touch(view(R.id.pocket_layout), 0, 100);
		assertTrue(content.getTranslationY() > 0);
		run.settle(500);
		assertEquals(0f, content.getTranslationY(), 0.01f);

		// Registering the same phone again sets the server balance to 150, so the next launch
		// shows only the gain over the 120 last shown, +30.
		run.server.registerCustomer(AppRun.PHONE, "Dana", 150);
		activity = run.launch();
		run.waitForPage(activity, LPMainFragment.class);
		run.settle(3000);
		assertEquals("+30", text(R.id.additional_points));
		assertEquals("150", text(R.id.points_value));
		assertEquals(150, ((ProgressBar) view(R.id.card_points_progress_bar)).getProgress());

		// An unchanged balance means no gain, so the badge stays hidden.
		activity = run.launch();
		run.waitForPage(activity, LPMainFragment.class);
		run.settle(3000);
		assertNotEquals(View.VISIBLE, view(R.id.additional_points).getVisibility());
		assertEquals("150", text(R.id.points_value));
	}

	@Test
	public void messagesFollowTheBalanceAgainstThePrice() {
		token = run.saveRegisteredCustomer("Dana", 50);
		String key = "loyaltyProgramRegistrationDetails_" + AppRun.PAGE_ID;
		LPRegistrationDetails details = new LPRegistrationDetails();
		details.setJson(run.prefs().getString(key, ""));
		details.setNewUser(true);
		run.prefs().edit().putString(key, details.toString()).commit();
		activity = run.launch();
		run.waitForPage(activity, LPMainFragment.class);
		run.settle(3000);
		assertEquals("Welcome, Dana!", text(R.id.title));
		assertEquals("You have 50 points. Scan your receipts to earn more.", text(R.id.sub_title));

		// More than two thirds of the price: the missing points; two thirds or less: keep collecting.
		String[][] cases = {
				{ "50", "Keep collecting, Dana!", "Scan your receipts to earn points toward a gift card." },
				{ "201", "Almost there!", "Only 99 more points to your next gift card." },
				{ "200", "Keep collecting, Dana!", "Scan your receipts to earn points toward a gift card." },
				{ "300", "You can get a gift card!", "Tap the gift to claim it." } };
		// The limit is two thirds of 300, 200 points: 201 is above it and shows the 300 - 201 = 99
		// missing points, 200 is not. The balance is the assertion message.
		for (String[] c : cases) {
			run.server.registerCustomer(AppRun.PHONE, "Dana", Integer.parseInt(c[0]));
			activity = run.launch();
			run.waitForPage(activity, LPMainFragment.class);
			run.settle(3000);
			assertEquals(c[0], c[1], text(R.id.title));
			assertEquals(c[0], c[2], text(R.id.sub_title));
		}
	}

	@Test
	public void giftCardsPageFlipAndLoadTheNextPage() throws Exception {
		// Points for 21 claims of 300, so the server ends with 21 cards, one more than a page of
		// 20.
		token = run.saveRegisteredCustomer("Dana", 21 * 300);
		for (int i = 0; i < 21; i++) {
			claimOnServer();
		}
		open(0);
		// The app asks for 20 cards a page (the stand-in alone would give 10).
		assertEquals(20, pager().getAdapter().getCount());

		View first = page(0);
		assertFalse(shown(first, R.id.loyalty_program_gift_card_locked));
		// A tap without movement turns the current card to its back, with a 16-digit number and an
		// expiry date.
		touch(pager(), 0, 0);
		assertTrue(shown(first, R.id.loyalty_program_gift_card_back));
		assertFalse(shown(first, R.id.loyalty_program_gift_card_front));
		assertTrue(((TextView) first.findViewById(R.id.loyalty_program_gift_card_number)).getText().toString().matches("\\d{16}"));
		assertTrue(((TextView) first.findViewById(R.id.loyalty_program_gift_card_expiration)).getText().toString()
				.matches("Expires \\d{4}-\\d\\d-\\d\\d"));

		// A 150-pixel swipe left moves to the next card; the pager keeps the first card's view and
		// turns it back to its front.
		touch(pager(), -150, 0);
		run.settle(500);
		assertEquals(1, pager().getCurrentItem());
		assertSame(first, page(0));
		assertTrue(shown(first, R.id.loyalty_program_gift_card_front));
		assertFalse(shown(first, R.id.loyalty_program_gift_card_back));
		// At item 16 the count is still 20; item 17 is what makes the app fetch the next page with
		// the 21st card.
		pager().setCurrentItem(16);
		run.settle(500);
		assertEquals(20, pager().getAdapter().getCount());
		pager().setCurrentItem(17);
		run.waitFor(() -> pager().getAdapter().getCount() == 21);
	}

	@Test
	public void claimOpensTheLockedCardAndTakesThePrice() {
		// 650 points afford a card, shown as one locked page until claimed.
		open(650);
		assertEquals(1, pager().getAdapter().getCount());
		assertTrue(shown(page(0), R.id.loyalty_program_gift_card_locked));
		View gift = view(R.id.gift_button);
		run.waitFor(() -> gift.getVisibility() == View.VISIBLE && gift.isEnabled());

		gift.performClick();
		// A claim costs 300: 650 becomes 350, the card unlocks, and 350 still affords another, so
		// the gift stays enabled.
		run.waitFor(() -> run.server.getPoints(token) == 350);
		run.settle(2000);
		assertEquals(1, pager().getAdapter().getCount());
		assertFalse(shown(page(0), R.id.loyalty_program_gift_card_locked));
		assertTrue(shown(page(0), R.id.loyalty_program_gift_card_front));
		assertTrue(gift.getVisibility() == View.VISIBLE && gift.isEnabled());

		gift.performClick();
		// The second claim leaves 50, adds a second card and hides the gift, since 50 is below the
		// price.
		run.waitFor(() -> run.server.getPoints(token) == 50);
		run.settle(3000);
		assertEquals(2, pager().getAdapter().getCount());
		assertEquals("50", text(R.id.points_value));
		assertNotEquals(View.VISIBLE, gift.getVisibility());
	}

	@Test
	public void aRefusedClaimShowsAToastAndCanBeTriedAgain() {
		open(300);
		View gift = view(R.id.gift_button);
		run.waitFor(() -> gift.isShown() && gift.isEnabled());
		// Lowering the balance after the button is enabled makes the server refuse a claim the app
		// still offers.
		run.server.registerCustomer(AppRun.PHONE, "Dana", 100);
		gift.performClick();
		run.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The gift card could not be claimed. Please try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(page(0), R.id.loyalty_program_gift_card_locked));
		// The refusal keeps the card locked and the button usable, so the retry after restoring
		// 300 points succeeds and empties the balance.
		assertTrue(gift.getVisibility() == View.VISIBLE && gift.isEnabled());

		run.server.registerCustomer(AppRun.PHONE, "Dana", 300);
		gift.performClick();
		run.waitFor(() -> run.server.getPoints(token) == 0);
		run.settle(2000);
		assertFalse(shown(page(0), R.id.loyalty_program_gift_card_locked));
	}
}
