// Stand-in for the loyalty program's server, which can't be had: one small HTTP server (the JDK's
// com.sun.net.httpserver) bound to 127.0.0.1, keeping its state in memory and computing every answer
// from the requests it gets (the app's server calls, see the README), plus the Mixpanel endpoints
// that the manifest points at this machine.
package com.zalnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyServer {
	public static final int DEFAULT_PORT = 8321;
	public static final String SMS_NUMBER = "+15550100";

	// The program it holds: one gift card, its price and worth, and the points rules.
	private static final int CARD_POINTS_VALUE = 300;
	private static final int CARD_CASH_VALUE = 10;
	private static final int POINTS_PER_CURRENCY_UNIT = 10;
	private static final int WELCOME_POINTS = 50;
	private static final int DEFAULT_TAKE = 10;

	private static final int TYPE_REGISTRATION = 0;
	private static final int TYPE_RECEIPT = 1;
	private static final int TYPE_GIFT_CARD_CLAIM = 3;
	private static final int STATUS_PENDING = 1;
	private static final int STATUS_APPROVED = 2;

	private static final String JSON_TYPE = "application/json; charset=utf-8";
	private static final String UTF8 = "UTF-8";

	/** An SMS the server "sent": kept in the outbox for a run to deliver to the device. */
	public static class Sms {
		public final String to, from, body;

		Sms(String to, String from, String body) {
			this.to = to;
			this.from = from;
			this.body = body;
		}
	}

	/** A receipt as the server got it, with the points it is worth once approved. */
	public static class Receipt {
		public final double amount;
		public final String imageUrl;
		public final int points;

		Receipt(double amount, String imageUrl, int points) {
			this.amount = amount;
			this.imageUrl = imageUrl;
			this.points = points;
		}
	}

	private static class Customer {
		String mToken = UUID.randomUUID().toString();
		String mName;
		String mBirthday;
		boolean mProfileSaved;
		int mPoints;
		final List<JSONObject> mActivities = new ArrayList<JSONObject>();
		final List<JSONObject> mCards = new ArrayList<JSONObject>();
	}

	private static class Reply {
		final int mCode;
		final String mType;
		final byte[] mBody;

		Reply(int code, String type, byte[] body) {
			mCode = code;
			mType = type;
			mBody = body;
		}
	}

	private static class HttpError extends Exception {
		final int mCode;

		HttpError(int code, String message) {
			super(message);
			mCode = code;
		}
	}

	private final HttpServer mServer;
	private final String mBaseUrl;
	private final Random mRandom = new SecureRandom();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final Map<String, Customer> mByPhone = new HashMap<String, Customer>();
	private final Map<String, Customer> mByToken = new HashMap<String, Customer>();
	private final List<Sms> mOutbox = new ArrayList<Sms>();
	private final List<Receipt> mReceipts = new ArrayList<Receipt>();
	private final List<byte[]> mImages = new ArrayList<byte[]>();
	private int mNextActivityId = 1;

	private LoyaltyServer(HttpServer server) {
		mServer = server;
		mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts the server on 127.0.0.1; port 0 picks any free port. */
	public static LoyaltyServer start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			final LoyaltyServer loyaltyServer = new LoyaltyServer(server);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					loyaltyServer.handle(exchange);
				}
			});
			server.start();
			return loyaltyServer;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot start the server stand-in on port " + port, e);
		}
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void stop() {
		mServer.stop(0);
	}

	public synchronized List<Sms> getOutbox() {
		return new ArrayList<Sms>(mOutbox);
	}

	/** Seeds a customer who has verified the phone and saved the profile; returns the access token. */
	public synchronized String registerCustomer(String phone, String name, int points) {
		Customer customer = mByPhone.get(phone);
		if (customer == null) {
			customer = addCustomer(phone);
		}
		customer.mName = name;
		customer.mProfileSaved = true;
		customer.mPoints = points;
		return customer.mToken;
	}

	/** The balance of the customer with this token, -1 for an unknown token. */
	public synchronized int getPoints(String token) {
		Customer customer = mByToken.get(token);
		return customer == null ? -1 : customer.mPoints;
	}

	public synchronized List<Receipt> getReceipts() {
		return new ArrayList<Receipt>(mReceipts);
	}

	/** Uploaded file parts in arrival order; image n (of /images/n) is at index n - 1. */
	public synchronized List<byte[]> getImages() {
		return new ArrayList<byte[]>(mImages);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			synchronized (this) {
				reply = route(method, path, params, body, contentType == null ? "" : contentType);
			}
		} catch (HttpError e) {
			reply = error(e.mCode, e.getMessage());
		} catch (Exception e) {
			reply = error(500, String.valueOf(e));
		}
		System.out.println("LoyaltyServer: " + method + " " + path + " -> " + reply.mCode);
		exchange.getResponseHeaders().set("Content-Type", reply.mType);
		exchange.sendResponseHeaders(reply.mCode, reply.mBody.length == 0 ? -1 : reply.mBody.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.mBody);
		out.close();
	}

	private Reply route(String method, String path, Map<String, String> params, byte[] body, String contentType)
			throws HttpError, JSONException, IOException {
		if (path.startsWith("/mixpanel/")) {
			return mixpanel(path, parseForm(new String(body, StandardCharsets.UTF_8)));
		}
		if ("POST".equals(method) && !path.equals("/images/upload")) {
			params.putAll(bodyParams(body, contentType));
		}
		if ("GET".equals(method) && path.startsWith("/images/")) {
			return image(path.substring("/images/".length()));
		}
		switch (method + " " + path) {
		case "GET /loyalty/profile":
			return json(data(programProfile()));
		case "POST /loyalty/phone/code":
			return json(data(requestCode(required(params, "phoneNumber"))));
		case "POST /loyalty/phone/verify":
			return json(data(verifyCode(required(params, "phoneNumber"), params.get("code"))));
		case "POST /loyalty/customer/profile":
			return json(data(saveProfile(customer(params), params.get("name"), params.get("birthday"))));
		case "GET /loyalty/customer":
			Customer customer = customer(params);
			return json(data(new JSONObject().put("name", customer.mName == null ? "" : customer.mName)
					.put("pointsBalance", customer.mPoints)));
		case "GET /loyalty/giftcards":
			return json(page(customer(params).mCards, params, path));
		case "POST /loyalty/giftcards/claim":
			return json(data(claim(customer(params))));
		case "GET /loyalty/credits":
			List<JSONObject> newestFirst = new ArrayList<JSONObject>(customer(params).mActivities);
			Collections.reverse(newestFirst);
			return json(page(newestFirst, params, path));
		case "POST /images/upload":
			return upload(body, contentType);
		case "POST /loyalty/receipts":
			return json(postReceipt(customer(params), params.get("amount"), params.get("imageUrl")));
		case "GET /analytics/settings":
			return json(new JSONObject().put("integrations", new JSONObject()
					.put("Google Analytics", new JSONObject().put("trackingId", "UA-000000-1"))
					.put("Mixpanel", new JSONObject().put("token", "stand-in-token"))));
		case "GET /privacy":
			// The page the welcome screen's privacy policy links to.
			return new Reply(200, "text/html", "<html><body><h1>Privacy policy</h1><p>The program keeps your phone number, name, birthday, points and receipts to run the program.</p></body></html>".getBytes(StandardCharsets.UTF_8));
		default:
			throw new HttpError(404, "not found");
		}
	}

	private JSONObject programProfile() throws JSONException {
		JSONObject style = new JSONObject().put("type", 1).put("logoUrl", "")
				.put("backgroundColor", "#ff2e7d32").put("textColor", "#FFFFFF");
		JSONObject card = new JSONObject().put("id", 1).put("cashValue", CARD_CASH_VALUE)
				.put("pointsValue", CARD_POINTS_VALUE).put("cardImageUrl", "").put("style", style);
		return new JSONObject().put("status", 5).put("cards", new JSONArray().put(card))
				.put("meta", new JSONObject().put("currencySign", "$"));
	}

	private JSONObject requestCode(String phone) throws JSONException {
		String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
		mCodes.put(phone, code);
		mOutbox.add(new Sms(phone, SMS_NUMBER, "Your code is [" + code + "]"));
		return new JSONObject().put("smsNumbers", new JSONArray().put(SMS_NUMBER));
	}

	private JSONObject verifyCode(String phone, String code) throws HttpError, JSONException {
		if (code == null || !code.trim().equals(mCodes.get(phone))) {
			throw new HttpError(401, "invalid code");
		}
		mCodes.remove(phone);
		Customer customer = mByPhone.get(phone);
		boolean newUser = customer == null;
		if (newUser) {
			customer = addCustomer(phone);
		}
		return new JSONObject().put("token", customer.mToken).put("newUser", newUser);
	}

	private JSONObject saveProfile(Customer customer, String name, String birthday) throws HttpError, JSONException {
		if (name == null || name.trim().isEmpty()) {
			throw new HttpError(400, "name is required");
		}
		if (birthday != null && !birthday.isEmpty()) {
			customer.mBirthday = birthday;
		}
		customer.mName = name.trim();
		// The first profile completes the registration, which earns the welcome points.
		if (!customer.mProfileSaved) {
			customer.mProfileSaved = true;
			customer.mPoints += WELCOME_POINTS;
			addActivity(customer, TYPE_REGISTRATION, STATUS_APPROVED, 0, WELCOME_POINTS);
		}
		return new JSONObject().put("name", customer.mName).putOpt("birthday", customer.mBirthday);
	}

	private JSONObject claim(Customer customer) throws HttpError, JSONException {
		if (customer.mPoints < CARD_POINTS_VALUE) {
			throw new HttpError(409, "not enough points");
		}
		customer.mPoints -= CARD_POINTS_VALUE;
		StringBuilder number = new StringBuilder().append(1 + mRandom.nextInt(9));
		while (number.length() < 16) {
			number.append(mRandom.nextInt(10));
		}
		Calendar expiration = Calendar.getInstance();
		expiration.add(Calendar.YEAR, 1);
		JSONObject card = new JSONObject().put("ccNumber", number.toString())
				.put("token", UUID.randomUUID().toString())
				.put("expirationDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(expiration.getTime()));
		customer.mCards.add(card);
		addActivity(customer, TYPE_GIFT_CARD_CLAIM, STATUS_APPROVED, CARD_CASH_VALUE, -CARD_POINTS_VALUE);
		return card;
	}

	/** The receipt waits for approval (nothing approves here), so its points don't reach the balance. */
	private JSONObject postReceipt(Customer customer, String amountText, String imageUrl) throws HttpError, JSONException {
		double amount;
		try {
			amount = Double.parseDouble(amountText);
		} catch (RuntimeException e) {
			throw new HttpError(400, "amount is required");
		}
		if (!(amount > 0) || Double.isInfinite(amount)) {
			throw new HttpError(400, "invalid amount");
		}
		if (imageUrl == null || imageUrl.trim().isEmpty()) {
			throw new HttpError(400, "imageUrl is required");
		}
		int points = (int) Math.floor(amount) * POINTS_PER_CURRENCY_UNIT;
		mReceipts.add(new Receipt(amount, imageUrl, points));
		addActivity(customer, TYPE_RECEIPT, STATUS_PENDING, amount, points);
		return new JSONObject().put("points", points);
	}

	/** Keeps every file part; the answer names the first. */
	private Reply upload(byte[] body, String contentType) throws HttpError, JSONException {
		List<byte[]> files = fileParts(body, contentType);
		if (files.isEmpty()) {
			throw new HttpError(400, "no file");
		}
		int first = mImages.size() + 1;
		mImages.addAll(files);
		return json(new JSONObject().put("result", new JSONArray()
				.put(new JSONObject().put("imageUrl", mBaseUrl + "/images/" + first))));
	}

	private Reply image(String number) throws HttpError {
		int index;
		try {
			index = Integer.parseInt(number) - 1;
		} catch (NumberFormatException e) {
			throw new HttpError(404, "not found");
		}
		if (index < 0 || index >= mImages.size()) {
			throw new HttpError(404, "not found");
		}
		return new Reply(200, "image/jpeg", mImages.get(index));
	}

	/** Mixpanel posts form field "data" = base64 of a JSON array; "1" means accepted. */
	private Reply mixpanel(String path, Map<String, String> form) throws HttpError, JSONException {
		if (!path.equals("/mixpanel/track") && !path.equals("/mixpanel/engage")) {
			throw new HttpError(404, "not found");
		}
		JSONArray records;
		try {
			records = new JSONArray(new String(Base64.getMimeDecoder().decode(required(form, "data")), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return new Reply(400, "text/plain", "0".getBytes());
		}
		System.out.println("LoyaltyServer: Mixpanel " + path.substring("/mixpanel/".length()) + ": " + records.length() + " records");
		return new Reply(200, "text/plain", "1".getBytes());
	}

	private Customer addCustomer(String phone) {
		Customer customer = new Customer();
		mByPhone.put(phone, customer);
		mByToken.put(customer.mToken, customer);
		return customer;
	}

	private void addActivity(Customer customer, int type, int status, double cashValue, int points) throws JSONException {
		customer.mActivities.add(new JSONObject().put("correlationId", mNextActivityId++)
				.put("activityTime", System.currentTimeMillis() / 1000).put("cashValue", cashValue)
				.put("status", status).put("pointValue", points).put("activityType", type));
	}

	private Customer customer(Map<String, String> params) throws HttpError {
		String token = params.get("accessToken");
		Customer customer = token == null ? null : mByToken.get(token);
		if (customer == null) {
			throw new HttpError(401, "unauthorized");
		}
		return customer;
	}

	/** One page of items: "next" is the absolute URL of the following page while more remain. */
	private JSONObject page(List<JSONObject> items, Map<String, String> params, String path) throws HttpError, JSONException, IOException {
		int offset = intParam(params, "offset", 0);
		int take = intParam(params, "take", DEFAULT_TAKE);
		if (offset < 0 || take <= 0) {
			throw new HttpError(400, "invalid offset or take");
		}
		JSONArray content = new JSONArray();
		for (int i = offset; i < Math.min(items.size(), offset + take); i++) {
			content.put(items.get(i));
		}
		JSONObject result = new JSONObject().put("content", content);
		if (offset + take < items.size()) {
			Map<String, String> next = new LinkedHashMap<String, String>(params);
			next.put("offset", String.valueOf(offset + take));
			next.put("take", String.valueOf(take));
			result.put("next", mBaseUrl + path + "?" + formEncode(next));
		}
		return result;
	}

	/** File parts of a multipart body; Latin-1 maps each byte to one char, so the bytes come back intact. */
	private static List<byte[]> fileParts(byte[] body, String contentType) throws HttpError {
		int at = contentType.indexOf("boundary=");
		if (!contentType.startsWith("multipart/form-data") || at < 0) {
			throw new HttpError(400, "multipart body expected");
		}
		String boundary = "--" + contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		List<byte[]> files = new ArrayList<byte[]>();
		int pos = text.indexOf(boundary);
		while (pos >= 0 && !text.startsWith("--", pos + boundary.length())) {
			int headersEnd = text.indexOf("\r\n\r\n", pos);
			int dataEnd = headersEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headersEnd);
			if (dataEnd < 0) {
				throw new HttpError(400, "malformed multipart body");
			}
			if (text.substring(pos, headersEnd).toLowerCase(Locale.US).contains("filename=")) {
				files.add(text.substring(headersEnd + 4, dataEnd).getBytes(StandardCharsets.ISO_8859_1));
			}
			pos = dataEnd + 2;
		}
		return files;
	}

	private static Map<String, String> bodyParams(byte[] body, String contentType) throws JSONException, IOException {
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (!contentType.contains("json") && !text.startsWith("{")) {
			return parseForm(text);
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		JSONObject json = new JSONObject(text);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			params.put(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
		}
		return params;
	}

	private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return params;
		}
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			if (!key.isEmpty()) {
				params.put(URLDecoder.decode(key, UTF8), URLDecoder.decode(value, UTF8));
			}
		}
		return params;
	}

	private static String formEncode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), UTF8))
					.append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), UTF8));
		}
		return query.toString();
	}

	private static String required(Map<String, String> params, String key) throws HttpError {
		String value = params.get(key);
		if (value == null || value.trim().isEmpty()) {
			throw new HttpError(400, key + " is required");
		}
		return value.trim();
	}

	private static int intParam(Map<String, String> params, String key, int fallback) throws HttpError {
		String value = params.get(key);
		try {
			return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new HttpError(400, "invalid " + key);
		}
	}

	private static JSONObject data(JSONObject content) throws JSONException {
		return new JSONObject().put("data", content);
	}

	private static Reply json(JSONObject json) {
		return new Reply(200, JSON_TYPE, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(int code, String message) {
		return new Reply(code, JSON_TYPE, ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the stand-in by hand: java com.zalnovio.stubs.LoyaltyServer [port] (default 8321). */
	public static void main(String[] args) {
		LoyaltyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Loyalty server stand-in at " + server.getBaseUrl());
	}
}
