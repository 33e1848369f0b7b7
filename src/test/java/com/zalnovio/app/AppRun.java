package com.zalnovio.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;
import com.zalnovio.stubs.LoyaltyServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * One run of the app against the server stand-in: the settings point the app at the stand-in,
 * the launcher starts as a user starts it, and the main looper is driven while the server answers.
 */
public class AppRun {
	public interface Condition {
		boolean met();
	}

	public static final String PAGE_ID = "lp-page-1";
	public static final String PHONE = "+15551234567";

	public final LoyaltyServer server;
	public final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> launched;

	public AppRun() {
		this(0);
	}

	/** Port 0 takes any free port. */
	public AppRun(int port) {
		// Started before the settings are written, because the saved URL is the server's own base
		// URL.
		server = LoyaltyServer.start(port);
		// Frames come only as the clock moves, so endless animations (the gift ripple) let idle() end.
		ShadowChoreographer.setPaused(true);
		// commit() writes at once, so the first launch already reads this URL.
		prefs().edit().putString("SERVER_URL", server.getBaseUrl()).commit();
	}

	public SharedPreferences prefs() {
		return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
	}

	/** Seeds a registered customer on the server and saves its registration as the app does. */
	public String saveRegisteredCustomer(String name, int points) {
		String token = server.registerCustomer(PHONE, name, points);
		LPRegistrationDetails details = new LPRegistrationDetails();
		details.setCountryPhoneCode("1");
		details.setPhoneNumber("5551234567");
		details.setName(name);
		details.setAccessToken(token);
		// Stored under a key for each page, in the text form that LPRegistrationDetails.setJson
		// reads back. The two phone parts together make PHONE.
		prefs().edit().putString("loyaltyProgramRegistrationDetails_" + PAGE_ID, details.toString()).commit();
		return token;
	}

	public MainActivity launch() {
		launched = Robolectric.buildActivity(MainActivity.class).setup();
		return launched.get();
	}

	/** The launched activity destroyed and created again from its saved state, as on a rotation. */
	public MainActivity recreate() {
		Bundle state = new Bundle();
		// Needs an earlier launch(). The state is saved before stop and destroy, in the order the
		// platform uses.
		launched.pause().saveInstanceState(state).stop().destroy();
		launched = Robolectric.buildActivity(MainActivity.class).setup(state);
		return launched.get();
	}

	public Fragment page(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.page_container);
	}

	@SuppressWarnings("unchecked")
	public <T extends Fragment> T waitForPage(final FragmentActivity activity, final Class<T> type) {
		waitFor(new Condition() {
			public boolean met() {
				Fragment page = page(activity);
				// A page can be attached before its view exists, so both are required.
				return type.isInstance(page) && page.getView() != null;
			}
		});
		return (T) page(activity);
	}

	public void waitFor(Condition condition) {
		// This is wall-clock time, not the looper's clock. A slow server gets 15 s before the test
		// fails.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			step();
		}
	}

	/** Lets the app run for the given time of its own clock (animations), with the server answering. */
	public void settle(long millis) {
		// Runs in 20 ms steps and rounds up: settle(30) advances 40 ms, and settle(0) does
		// nothing.
		for (long t = 0; t < millis; t += 20) {
			step();
		}
	}

	private void step() {
		// Moves the main looper's clock by 20 ms and runs whatever falls due. The short sleep
		// gives the server and network threads time to answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Delivers the stand-in's last SMS to the device as the system's SMS_RECEIVED broadcast. */
	public void deliverLastSms() {
		// An empty outbox throws here.
		LoyaltyServer.Sms sms = server.getOutbox().get(server.getOutbox().size() - 1);
		deliverSms(sms.from, sms.body);
	}

	/** Delivers an SMS with the given sender and body as the system's SMS_RECEIVED broadcast. */
	public void deliverSms(String from, String body) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// Each element of the pdus extra is one PDU, as a byte array.
		intent.putExtra("pdus", new Object[] { deliverPdu(from, body) });
		context.sendBroadcast(intent);
		// Runs the receivers before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU with an international sender and a UCS-2 body. */
	private static byte[] deliverPdu(String from, String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0x00);
		pdu.write(0x04);
		// The address length counts digits, not bytes: 11 for PHONE.
		pdu.write(digits.length());
		pdu.write(0x91);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			// Digits go in as semi-octets: each pair is swapped, and an odd count is padded with
			// F. So 15551234567 gives 51 55 21 43 65 F7.
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x08);
		byte[] time = { 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 };
		pdu.write(time, 0, time.length);
		byte[] text = body.getBytes(Charset.forName("UTF-16BE"));
		// The length counts bytes, two per UCS-2 character, so one byte holds a body of up to 127
		// characters.
		pdu.write(text.length);
		pdu.write(text, 0, text.length);
		return pdu.toByteArray();
	}

	public void stop() {
		server.stop();
	}
}
