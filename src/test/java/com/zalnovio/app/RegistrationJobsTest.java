package com.zalnovio.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.pages.loyaltyprogram.LPMainFragment;
import com.zalnovio.app.pages.loyaltyprogram.controls.DateControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPPhoneRegistrationFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPRegistrationProfileFragment;
import com.zalnovio.app.pages.loyaltyprogram.registration.LPWelcomeFragment;
import com.zalnovio.app.views.DatePickerFragment;
import com.zalnovio.stubs.LoyaltyServer;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {
	private final AppRun run = new AppRun();
	/**
	 * Set by launch or recreate; it must be reassigned after every relaunch, since the helpers
	 * look up views on this activity's current page.
	 */
	private MainActivity app;

	@After
	public void stop() {
		run.stop();
	}

	/**
	 * Searches only the view of the page shown now, so an id from another page gives null and the
	 * casting helpers then fail.
	 */
	private View view(int id) {
		return run.page(app).getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Footer checks run straight after this call, so the control must react to the text change at
	 * once, with no wait.
	 */
	private void type(int controlId, String text) {
		((InputTextControl) view(controlId)).getEditText().setText(text);
	}

	/**
	 * On each screen these tests visit, the footer layout is the forward button, and its enabled
	 * state is what the form checks toggle.
	 */
	private void clickFooter() {
		view(R.id.loyalty_program_footer_layout).performClick();
	}

	private boolean footerEnabled() {
		return view(R.id.loyalty_program_footer_layout).isEnabled();
	}

	/**
	 * Only the latest toast is compared, and it must match the text exactly.
	 */
	private void waitForToast(final String text) {
		run.waitFor(new AppRun.Condition() {
			public boolean met() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Rebuilds the details from the JSON the app keeps in run.prefs() under a key ending in the
	 * page id.
	 */
	private LPRegistrationDetails saved() {
		LPRegistrationDetails details = new LPRegistrationDetails();
		details.setJson(run.prefs().getString("loyaltyProgramRegistrationDetails_" + AppRun.PAGE_ID, ""));
		return details;
	}

	private void openPhone() {
		app = run.launch();
		run.waitForPage(app, LPWelcomeFragment.class);
		clickFooter();
		run.waitForPage(app, LPPhoneRegistrationFragment.class);
	}

	/**
	 * Country code "+1" is typed first, then the number. The wait ends once the server outbox
	 * holds at least one SMS and the footer is enabled.
	 */
	private void sendPhone(String phone) {
		type(R.id.loyalty_program_phone_country_code_control, "+1");
		type(R.id.loyalty_program_phone_number_control, phone);
		clickFooter();
		run.waitFor(new AppRun.Condition() {
			public boolean met() {
				return run.server.getOutbox().size() > 0 && footerEnabled();
			}
		});
	}

	private void openProfile() {
		openPhone();
		sendPhone("555 123 4567");
		run.deliverLastSms();
		run.waitForPage(app, LPRegistrationProfileFragment.class);
	}

	@Test
	public void opensWelcomeWithoutRegistrationAndMainWithTheServerBalance() {
		app = run.launch();
		run.waitForPage(app, LPWelcomeFragment.class);
		assertEquals("Join Frequent Buyer", text(R.id.title));
		// The mask drops the vertical gravity bits, so only LEFT versus RIGHT is compared; the RTL
		// test checks the same bits.
		assertEquals(Gravity.LEFT, ((TextView) view(R.id.gift_card_title)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		// A customer seeded with 120 points before a fresh launch must open the main page, not the
		// welcome page, and show that balance.
		run.saveRegisteredCustomer("Dana", 120);
		app = run.launch();
		run.waitForPage(app, LPMainFragment.class);
		// The balance is read only after 4000 ms of settling, which gives it time to arrive.
		run.settle(4000);
		assertEquals("120", text(R.id.points_value));
	}

	@Test
	public void followsRtlFromTheLocale() {
		// The default locale is process-wide, so it is restored in finally; otherwise later tests
		// would run right-to-left.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("he"));
		try {
			app = run.launch();
			run.waitForPage(app, LPWelcomeFragment.class);
			assertEquals(Gravity.RIGHT, ((TextView) view(R.id.gift_card_title)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void welcomeShowsThePlaceholderCardAndTheFooterAnimatesToPhoneRegistration() {
		app = run.launch();
		run.waitForPage(app, LPWelcomeFragment.class);
		// The Robolectric shadow records the resource a drawable was created from, which proves
		// the image is card_placeholder.
		assertEquals(R.drawable.card_placeholder, shadowOf(((ImageView) view(R.id.gift_card)).getDrawable()).getCreatedFromResId());
		assertEquals("Join", text(R.id.loyalty_program_footer_layout));
		clickFooter();
		// The animations are checked right after the click, before the wait lets the page change.
		assertNotNull(view(R.id.title).getAnimation());
		assertNotNull(view(R.id.gifts).getAnimation());
		run.waitForPage(app, LPPhoneRegistrationFragment.class);
	}

	@Test
	public void phoneRegistrationVerifiesTheSmsCodeAndOpensProfile() {
		openPhone();
		// Country code "1" alone leaves the footer disabled, both fields filled enable it, and a
		// number of only a space disables it again, so blank input counts as empty.
		assertFalse(footerEnabled());
		type(R.id.loyalty_program_phone_country_code_control, "1");
		assertFalse(footerEnabled());
		type(R.id.loyalty_program_phone_number_control, "555 123 4567");
		assertTrue(footerEnabled());
		type(R.id.loyalty_program_phone_number_control, " ");
		assertFalse(footerEnabled());

		sendPhone("555 123 4567");
		// The code request must address its SMS to AppRun.PHONE.
		assertEquals(AppRun.PHONE, run.server.getOutbox().get(0).to);
		// A message from the server's SMS number whose code the server never issued must give the
		// rejection toast and keep the phone page.
		run.deliverSms(LoyaltyServer.SMS_NUMBER, "Your code is [000000x]");
		waitForToast("The code was not accepted. Please try again.");
		assertTrue(run.page(app) instanceof LPPhoneRegistrationFragment);

		// Delivering the code the server really sent then completes verification.
		run.deliverLastSms();
		run.waitForPage(app, LPRegistrationProfileFragment.class);
		// Once verification is done, no receiver for SMS_RECEIVED may stay registered.
		assertTrue(shadowOf(app.getApplication()).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty());
		// A newly verified customer has 0 points, because the server adds the welcome points only
		// when the profile is saved.
		assertEquals(0, run.server.getPoints(saved().getAccessToken()));
		assertEquals("+15551234567", saved().getFullPhoneNumberTrimmed());
	}

	@Test
	public void profileNeedsANameTakesAPastBirthdayAndRegistersToMain() {
		openProfile();
		assertFalse(footerEnabled());
		DateControl date = (DateControl) view(R.id.birthday_date_control);
		// The first child of the DateControl opens the picker; settling lets the dialog fragment
		// be added under the tag DateControlDatePicker.
		date.getChildAt(0).performClick();
		run.settle(100);
		DatePickerFragment picker = (DatePickerFragment) app.getSupportFragmentManager().findFragmentByTag("DateControlDatePicker");
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		long maxDate = dialog.getDatePicker().getMaxDate();
		// The max date must be the current time, taken within the last minute, so no future
		// birthday can be chosen.
		assertTrue(maxDate <= System.currentTimeMillis() && maxDate > System.currentTimeMillis() - 60000);
		// DatePicker months are zero-based, so 4 is May. The label must still read "Select a date"
		// until the positive button confirms the choice.
		dialog.updateDate(1990, 4, 17);
		assertEquals("Select a date", ((TextView) date.getChildAt(0)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.settle(100);
		assertEquals("May 17, 1990", ((TextView) date.getChildAt(0)).getText().toString());
		// A birthday alone does not enable the footer; the name is required.
		assertFalse(footerEnabled());

		type(R.id.name_control, "Dana");
		assertTrue(footerEnabled());
		clickFooter();
		run.waitForPage(app, LPMainFragment.class);
		LPRegistrationDetails details = saved();
		assertEquals("Dana", details.getName());
		assertEquals("1990-05-17", details.getBirthday());
		// The 50 points are the welcome points the server grants on the first saved profile.
		assertEquals(50, run.server.getPoints(details.getAccessToken()));
		run.settle(4000);
		assertEquals("50", text(R.id.points_value));
	}

	@Test
	public void profileWithTheDatePickerOpenOpensItsFirstScreenAgainWhenRecreated() {
		openProfile();
		((DateControl) view(R.id.birthday_date_control)).getChildAt(0).performClick();
		run.settle(100);
		// Recreating the activity with the picker open must land on LPMainFragment and leave no
		// DateControlDatePicker fragment behind.
		app = run.recreate();
		run.waitForPage(app, LPMainFragment.class);
		assertNull(app.getSupportFragmentManager().findFragmentByTag("DateControlDatePicker"));
	}

	@Test
	public void profileFailureShowsActionUnavailable() {
		openProfile();
		type(R.id.name_control, "Dana");
		// Stopping the server before the click makes the profile request fail, which must show the
		// unavailable toast and keep the profile page.
		run.server.stop();
		clickFooter();
		waitForToast("This action is not available right now. Please try again later.");
		assertTrue(run.page(app) instanceof LPRegistrationProfileFragment);
	}
}
