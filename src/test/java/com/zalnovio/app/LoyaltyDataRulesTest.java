/*
 * Pins down how LPProfile reads a profile's data object and how LPRegistrationDetails stores and
 * reads back a registration, with no activity or server involved. Profiles are built from JSON
 * fragments that the profile helper nests under a "data" key, and each getter is checked against
 * its default for missing keys, empty objects, unknown codes and null input.
 */
package com.zalnovio.app;

import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ProgramStatus;
import com.zalnovio.app.pages.loyaltyprogram.data.LPProfile;
import com.zalnovio.app.pages.loyaltyprogram.data.LPRegistrationDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Robolectric supplies working Android org.json classes for the data types to parse with.
 */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyDataRulesTest {

	private static LPProfile profile(String data) throws Exception {
		// For example profile("{}") parses {"data":{}}; a malformed fragment throws from
		// JSONObject and fails the test.
		return new LPProfile(new JSONObject("{\"data\":" + data + "}"));
	}

	@Test
	public void profileStatusCodes() throws Exception {
		// Each status code is its constant's ordinal, so reordering ProgramStatus changes the
		// number the server must send.
		for (ProgramStatus status : ProgramStatus.values()) {
			assertEquals(status, profile("{\"status\":" + status.ordinal() + "}").getStatus());
		}
		assertEquals(ProgramStatus.UNKNOWN, profile("{}").getStatus());
		// An absent status gives UNKNOWN, but an unknown code gives null; together with the loop
		// above, this holds ProgramStatus to fewer than eight constants.
		assertNull(profile("{\"status\":7}").getStatus());
		assertNull(new LPProfile(null).getStatus());
	}

	@Test
	public void profileCardDefaultsWithoutCardAndMinusOnesForAMissingCardValue() throws Exception {
		// With no card at all the profile falls back to 10 cash, 0 points and the default colors.
		LPProfile none = profile("{}");
		assertEquals(10, none.getCashValue());
		assertEquals(0, none.getPointsValue());
		assertEquals(LPProfile.DEFAULT_BG_COLOR, none.getBackgroundColor());
		assertEquals(LPProfile.DEFAULT_TEXT_COLOR, none.getTextColor());

		// A card that exists but lacks its values reports -1 for each number and an empty image
		// URL, unlike the no-card defaults.
		LPProfile empty = profile("{\"cards\":[{\"style\":{}}]}");
		assertEquals(-1, empty.getCashValue());
		assertEquals(-1, empty.getPointsValue());
		assertEquals(-1, empty.getCardId());
		assertEquals(-1, empty.getStyleType());
		assertEquals("", empty.getCardImageUrl());

		// Only the first card is read; the second, id 5, shows up in no getter.
		LPProfile card = profile("{\"cards\":[{\"id\":4,\"cashValue\":25,\"pointsValue\":500,\"cardImageUrl\":\"http://127.0.0.1/c.png\","
				+ "\"style\":{\"type\":2,\"backgroundColor\":\"#ff000000\",\"textColor\":\"#000000\"}},{\"id\":5,\"style\":{}}]}");
		assertEquals(4, card.getCardId());
		assertEquals(25, card.getCashValue());
		assertEquals(500, card.getPointsValue());
		assertEquals("http://127.0.0.1/c.png", card.getCardImageUrl());
		assertEquals(2, card.getStyleType());
		assertEquals("#ff000000", card.getBackgroundColor());
		assertEquals("#000000", card.getTextColor());
	}

	@Test
	public void profileBranchesWithAndWithoutLocation() throws Exception {
		// No branches key gives null rather than an empty list, and geolocation stays on unless
		// set to false.
		assertNull(profile("{}").getBranches());
		assertTrue(profile("{}").isUseBranchesGeolocation());

		LPProfile profile = profile("{\"useBranchesGeolocation\":false,\"branches\":[{\"id\":3,\"name\":\"Main St\",\"address\":{\"text\":\"1 Main St\"},"
				+ "\"location\":{\"lat\":32.5,\"lng\":34.75,\"radius\":200}},{\"name\":\"Mall\"},{\"location\":{}}]}");
		assertFalse(profile.isUseBranchesGeolocation());
		assertEquals(3, profile.getBranches().size());
		LPProfile.Branch located = profile.getBranches().get(0);
		assertEquals(3, located.getId());
		assertEquals("Main St", located.getName());
		assertEquals("1 Main St", located.getAddress());
		assertEquals(32.5, located.getLat(), 0);
		assertEquals(34.75, located.getLon(), 0);
		assertEquals(200, located.getRadius(), 0);
		// A branch with no location object reads 0 for coordinates and radius, while an empty
		// location object gives -1, as the third branch shows.
		LPProfile.Branch plain = profile.getBranches().get(1);
		assertEquals(-1, plain.getId());
		assertNull(plain.getAddress());
		assertEquals(0, plain.getLat(), 0);
		assertEquals(0, plain.getRadius(), 0);
		assertEquals(-1, profile.getBranches().get(2).getLon(), 0);
	}

	@Test
	public void profileCurrencySignDefaultAndGiven() throws Exception {
		// "$" is used both when meta is missing and when it has no currencySign.
		assertEquals("$", profile("{}").getCurrencySign());
		assertEquals("$", profile("{\"meta\":{}}").getCurrencySign());
		assertEquals("\u20ac", profile("{\"meta\":{\"currencySign\":\"\u20ac\"}}").getCurrencySign());
	}

	@Test
	public void registrationDetailsRoundTrip() throws Exception {
		LPRegistrationDetails details = new LPRegistrationDetails();
		details.setCountryPhoneCode("44");
		details.setPhoneNumber("20 7946");
		details.setAccessToken("t-1");
		details.setName("Dana");
		details.setBirthday("1990-05-17");
		details.setPushToken("p-1");
		details.setNewUser(true);
		details.setResponseJson(new JSONObject("{\"token\":\"t-1\"}"));

		LPRegistrationDetails read = new LPRegistrationDetails();
		assertFalse(read.isLoaded());
		// setJson accepts exactly what toString wrote, so a saved registration reloads whole,
		// nested response JSON included.
		read.setJson(details.toString());
		assertTrue(read.isLoaded());
		assertEquals(details.toString(), read.toString());
		assertEquals("Dana", read.getName());
		assertEquals("1990-05-17", read.getBirthday());
		assertEquals("t-1", read.getAccessToken());
		assertEquals("p-1", read.getPushToken());
		assertTrue(read.isNewUser());
		assertEquals("t-1", read.getResponseJson().getString("token"));
	}

	@Test
	public void registrationDetailsIgnoreBlankAndInvalidJson() {
		LPRegistrationDetails details = new LPRegistrationDetails();
		// Blank and unparsable strings leave the details unloaded, and a later bad string keeps
		// values already set.
		details.setJson(" ");
		details.setJson("{not json");
		assertFalse(details.isLoaded());
		details.setName("Dana");
		details.setJson("{not json");
		assertEquals("Dana", details.getName());
	}

	@Test
	public void registrationDetailsFullPhoneNumberAndTrimmed() {
		LPRegistrationDetails details = new LPRegistrationDetails();
		details.setPhoneNumber("20 7946");
		// The full number needs both parts: "+", the country code, then the number as typed; the
		// trimmed form drops spaces, and a blank number gives null again.
		assertNull(details.getFullPhoneNumber());
		assertNull(details.getFullPhoneNumberTrimmed());
		details.setCountryPhoneCode("44");
		assertEquals("+4420 7946", details.getFullPhoneNumber());
		assertEquals("+44207946", details.getFullPhoneNumberTrimmed());
		details.setPhoneNumber(" ");
		assertNull(details.getFullPhoneNumber());
	}
}
