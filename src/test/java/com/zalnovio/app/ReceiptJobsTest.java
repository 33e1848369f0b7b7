/*
 * Follows a receipt from the MAIN footer into LPReceiptCaptureActivity, where generated JPEG bytes
 * are handed to the capture page as the camera's picture and kept as parts in LPQueuedReceipt,
 * then through the preview that asks for an amount, and on to the credit history page, which
 * uploads the committed receipt to the LoyaltyServer and lists it. Other tests build history rows
 * from server data and the local queue, reload the queue as after a restart, and check the decimal
 * amount control. LPQueuedReceipt's instance and ShadowCamera's parameters are static, so setUp
 * resets both before registering camera 0 and a customer with 420 points.
 */
package com.zalnovio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.hardware.Camera;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.pages.data.PageFeedImpl;
import com.zalnovio.app.pages.loyaltyprogram.LPMainFragment;
import com.zalnovio.app.pages.loyaltyprogram.controls.IControl;
import com.zalnovio.app.pages.loyaltyprogram.controls.InputTextControl;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.CreditStatus;
import com.zalnovio.app.pages.loyaltyprogram.data.ILPPageData.ILoyaltyProgramCreditItemData;
import com.zalnovio.app.pages.loyaltyprogram.data.LPPageData;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPCreditHistoryFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPQueuedReceipt;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptCaptureActivity;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptCaptureFragment;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptDetails;
import com.zalnovio.app.pages.loyaltyprogram.receipt.LPReceiptPreviewFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics gives real bitmap pixels, so the picture built in snap compresses into actual
 * JPEG bytes for the capture code to handle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptJobsTest {
	private AppRun run;
	private String token;
	private MainActivity main;
	/**
	 * The intent MAIN started for the capture screen; it rebuilds that screen after recreation and
	 * is handed back to MAIN with the result.
	 */
	private Intent scan;
	private ActivityController<LPReceiptCaptureActivity> captureRun;
	private LPReceiptCaptureActivity capture;

	@Before
	public void setUp() {
		// Without this, LPQueuedReceipt.get could return an instance left by an earlier test, with
		// its parts and amount.
		ReflectionHelpers.setStaticField(LPQueuedReceipt.class, "sInstance", null);
		// The app opens camera 0, which Robolectric offers only once its info is added.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		cameraStartsFromDefaults();
		run = new AppRun();
		token = run.saveRegisteredCustomer("Dana", 420);
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/** A camera opened anew starts from its defaults, as a device's does. */
	private static void cameraStartsFromDefaults() {
		// Parameters of a shadow camera live in this static map and outlive release, so clearing
		// it makes the next open start fresh.
		ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
	}

	/** MAIN footer -> capture screen. */
	private LPReceiptCaptureFragment startScan() {
		openCapture();
		return capturePage();
	}

	private void openCapture() {
		main = run.launch();
		run.waitForPage(main, LPMainFragment.class).getView().findViewById(R.id.loyalty_program_footer_layout).performClick();
		// A request started from a support fragment carries the fragment's index above the low 16
		// bits, so masking leaves the app's own request code, 1.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode & 0xffff);
		scan = started.intent;
		// setup runs create, start and resume, so the capture page exists once this returns.
		captureRun = Robolectric.buildActivity(LPReceiptCaptureActivity.class, scan).setup();
		capture = captureRun.get();
	}

	/** The capture page once the camera's preview surface exists. */
	private LPReceiptCaptureFragment capturePage() {
		LPReceiptCaptureFragment page = (LPReceiptCaptureFragment) capture.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Robolectric creates no real surface, so the preview view, which itself implements
		// SurfaceHolder.Callback, is told by hand that its surface exists.
		SurfaceView preview = (SurfaceView) ((ViewGroup) page.getView()).getChildAt(0);
		((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
		return page;
	}

	/** Snap: auto-focus, then the camera hands over its picture. */
	private void snap(LPReceiptCaptureFragment page) {
		page.getView().findViewById(R.id.snap_button).performClick();
		// The page's camera is read from its field so its auto-focus can be completed with
		// success, after which the snap goes on.
		Camera camera = ReflectionHelpers.getField(page, "mCamera");
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// Robolectric's camera hands over no bytes, a real one a JPEG.
		int[] receipt = new int[480 * 800];
		for (int i = 0; i < receipt.length; i++) {
			receipt[i] = (i * 7919) % 5 == 0 ? 0xff000000 : 0xffffffff;
		}
		Bitmap picture = Bitmap.createBitmap(receipt, 480, 800, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The bytes go straight to the page's picture callback; 1.5 s of clock lets it store the
		// part and update the screen.
		page.onPictureTaken(jpeg.toByteArray(), camera);
		run.settle(1500);
	}

	/** Scan one part, open the preview and send the amount: the capture screen returns RESULT_OK. */
	private void send(String amount) {
		snap(startScan());
		capture.findViewById(R.id.done_button).performClick();
		run.settle(500);
		LPReceiptPreviewFragment preview = (LPReceiptPreviewFragment) capture.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		EditText field = ((InputTextControl) preview.getView().findViewById(R.id.amount_control)).getEditText();
		View send = preview.getView().findViewById(R.id.looks_good_button);
		// Send stays disabled for an empty field and for ".", and only a valid number enables it.
		assertFalse(send.isEnabled());
		field.setText(".");
		assertFalse(send.isEnabled());
		field.setText(amount);
		assertTrue(send.isEnabled());
		send.performClick();
	}

	private LPCreditHistoryFragment history() {
		LPCreditHistoryFragment page = run.waitForPage(main, LPCreditHistoryFragment.class);
		// The list's first child is no credit row, which is why row adds one to the index and the
		// wait needs more than one child.
		final ListView list = (ListView) page.getView().findViewById(R.id.adapter_view);
		run.waitFor(new AppRun.Condition() {
			public boolean met() {
				return list.getChildCount() > 1;
			}
		});
		run.settle(1500);
		return page;
	}

	private View row(LPCreditHistoryFragment page, int index) {
		return ((ListView) page.getView().findViewById(R.id.adapter_view)).getChildAt(index + 1);
	}

	/**
	 * Joins the visible non-empty texts depth first, each followed by "|", and hidden subtrees add
	 * nothing; a receipt row gives for example "Receipt|$12.5|just now|120|points|".
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "|" : "";
		}
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	private static int icon(View row) {
		// The icon is compared by the drawable resource it was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId();
	}

	private void post(String path, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(run.server.getBaseUrl() + path).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Any answer but 200 fails the test at once.
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void scanSavesPartsCancelClears() {
		// The flash modes stay in ShadowCamera's static map after release, so the app's own open
		// of camera 0 sees torch support and shows the toggle.
		Camera camera = Camera.open(0);
		shadowOf(camera.getParameters()).setSupportedFlashModes("torch", "off");
		camera.release();
		LPReceiptCaptureFragment page = startScan();
		assertEquals("lp-page-1", scan.getStringExtra("pageId"));
		// A new scan carries the page id and -1 as its receipt id.
		assertEquals(-1, scan.getIntExtra("receiptId", 0));
		View flash = capture.findViewById(R.id.flash_toggle);
		assertEquals(View.VISIBLE, flash.getVisibility());
		flash.performClick();
		camera = ReflectionHelpers.getField(page, "mCamera");
		assertEquals("torch", camera.getParameters().getFlashMode());

		// Each snap adds one part file, and the counter shows how many there are.
		snap(page);
		snap(page);
		LPQueuedReceipt receipt = capture.getQueuedReceipt();
		List<String> parts = receipt.getImages();
		assertEquals(2, parts.size());
		assertTrue(new File(parts.get(1)).length() > 0);
		assertEquals("2", ((TextView) capture.findViewById(R.id.counter)).getText().toString());

		capture.findViewById(R.id.done_button).performClick();
		run.settle(500);
		assertEquals(2, ((ViewGroup) capture.findViewById(R.id.receipt_preview_container)).getChildCount());
		// Retake deletes the saved parts and makes done unclickable until a new snap, which counts
		// from 1 again.
		capture.findViewById(R.id.retake_button).performClick();
		run.settle(500);
		assertFalse(new File(parts.get(0)).exists());
		assertFalse(capture.findViewById(R.id.done_button).isClickable());
		snap(capturePage());
		assertEquals(1, receipt.getNumParts());
		// Cancel finishes the screen, deletes the part files and leaves nothing queued.
		capture.findViewById(R.id.cancel_button).performClick();
		assertTrue(capture.isFinishing());
		assertFalse(new File(parts.get(0)).exists());
		assertFalse(receipt.isQueued());
	}

	@Test
	public void captureSetsUpTheReopenedCameraAndKeepsItsPartsWhenRecreated() throws Exception {
		LPReceiptCaptureFragment page = startScan();
		// The screen goes away: its surface goes with it, and the camera is released.
		captureRun.pause();
		SurfaceView preview = (SurfaceView) ((ViewGroup) page.getView()).getChildAt(0);
		((SurfaceHolder.Callback) preview).surfaceDestroyed(preview.getHolder());
		// With the parameters cleared, the reopened camera starts from defaults, so a picture
		// width of 800 after resume shows the app set it up again.
		cameraStartsFromDefaults();
		captureRun.resume();
		Camera camera = ReflectionHelpers.getField(page, "mCamera");
		assertEquals(800, camera.getParameters().getPictureSize().width);

		snap(capturePage());
		capture.findViewById(R.id.done_button).performClick();
		run.settle(500);
		File part = new File(capture.getQueuedReceipt().getImages().get(0));
		byte[] cropped = Files.readAllBytes(part.toPath());
		Bundle state = new Bundle();
		// Recreating from saved state must list the one part again and leave the file written when
		// done was pressed unchanged byte for byte.
		captureRun.pause().saveInstanceState(state).stop().destroy();
		captureRun = Robolectric.buildActivity(LPReceiptCaptureActivity.class, scan).setup(state);
		run.settle(500);
		assertEquals(1, ((ViewGroup) captureRun.get().findViewById(R.id.receipt_preview_container)).getChildCount());
		assertArrayEquals(cropped, Files.readAllBytes(part.toPath()));
	}

	@Test
	public void cameraThatCannotBeSetUpShowsTryAgain() {
		Camera camera = Camera.open(0);
		// Without picture sizes the camera cannot be set up; the app shows a toast, and a later
		// pause and resume must not throw.
		camera.getParameters().remove("picture-size-values");
		camera.release();
		openCapture();
		assertEquals("The camera could not be used. Please try again.", ShadowToast.getTextOfLatestToast());
		captureRun.pause().resume();
	}

	@Test
	public void sendCommitsReceiptAndOpensHistoryWhichUploadsIt() {
		send("12.5");
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The committed receipt waits in the queue as READY_FOR_UPLOAD, with its amount, until the
		// history page sends it.
		LPReceiptDetails committed = capture.getQueuedReceipt().getReadyForUploadReceipt();
		assertEquals(CreditStatus.READY_FOR_UPLOAD, committed.getStatus());
		assertEquals(12.5, committed.getAmount(), 0);

		// Handing RESULT_OK back to MAIN opens the credit history, and that page starts the
		// upload.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, null);
		LPCreditHistoryFragment page = history();
		run.waitFor(new AppRun.Condition() {
			public boolean met() {
				return run.server.getReceipts().size() == 1;
			}
		});
		run.settle(1500);
		assertEquals(1, run.server.getImages().size());
		assertEquals(12.5, run.server.getReceipts().get(0).amount, 0);
		// One image and one receipt reach the server, and the receipt points at the server's first
		// image.
		assertEquals(run.server.getBaseUrl() + "/images/1", run.server.getReceipts().get(0).imageUrl);
		View row = row(page, 0);
		// The row shows the points the server answered with and stays pending, and the upload
		// empties the local queue.
		assertEquals("Receipt|$12.5|just now|120|points|", texts(row));
		assertEquals(R.drawable.pending, icon(row));
		assertEquals("Your receipt was sent.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, capture.getQueuedReceipt().getReadyForUploadReceipt());
	}

	@Test
	public void historyRebindsTheSendingRowWithoutSendingAgainAndTheUserMayLeaveWhileItSends() throws Exception {
		// One receipt already on the server and one committed locally, so the history shows the
		// local row sending ahead of the server's row.
		post("/loyalty/receipts?accessToken=" + token, "{\"amount\":7.5,\"imageUrl\":\"http://127.0.0.1/i\"}");
		LPQueuedReceipt queued = LPQueuedReceipt.get(run.context, AppRun.PAGE_ID);
		Files.write(queued.createFile().toPath(), new byte[] { 1, 2, 3 });
		queued.setAmount(4.5);
		queued.commit();
		main = run.launch();
		run.waitForPage(main, LPMainFragment.class);
		final View[] rebound = new View[1];
		// The server holds the history's list until the list is watched.
		synchronized (run.server) {
			// Menu item 15 opens the credit history; the listener has to be on the list before its
			// first row is added.
			shadowOf(main).clickMenuItem(15);
			final ListView list = (ListView) run.waitForPage(main, LPCreditHistoryFragment.class).getView().findViewById(R.id.adapter_view);
			list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				public void onChildViewAdded(View parent, View child) {
					View progress = child.findViewById(R.id.progress_bar_layout);
					// Acts once, on the first added row whose progress bar shows, the local
					// receipt while it uploads.
					if (rebound[0] == null && progress != null && progress.getVisibility() == View.VISIBLE) {
						// While the receipt is sending, the list binds its row again and then reuses
						// that view for the server's row; the user then goes back.
						rebound[0] = list.getAdapter().getView(1, null, list);
						assertEquals(View.VISIBLE, rebound[0].findViewById(R.id.progress_bar_layout).getVisibility());
						// Posting the back press at the front of the queue makes the user leave
						// before the upload finishes.
						list.getAdapter().getView(2, rebound[0], list);
						new Handler(Looper.getMainLooper()).postAtFrontOfQueue(main::onBackPressed);
					}
				}

				public void onChildViewRemoved(View parent, View child) {
				}
			});
		}
		run.waitForPage(main, LPMainFragment.class);
		run.settle(3000);
		// The reused view shows the server's 7.5 receipt with its progress bar gone, and the
		// server holds one image, so rebinding the sending row did not send it again.
		assertEquals("Receipt|$7.5|just now|70|points|", texts(rebound[0]));
		assertEquals(View.GONE, rebound[0].findViewById(R.id.progress_bar_layout).getVisibility());
		assertEquals(1, run.server.getImages().size());

		// The upload ended after the user left, and the next receipt is sent as usual.
		Files.write(queued.createFile().toPath(), new byte[] { 4, 5, 6 });
		queued.setAmount(2);
		queued.commit();
		// Opening the history again with a newly committed receipt uploads it as the second image,
		// so the upload that ended off screen left nothing blocking.
		shadowOf(main).clickMenuItem(15);
		run.waitFor(() -> run.server.getImages().size() == 2);
	}

	@Test
	public void failedUploadShowsErrorIconAndToast() {
		// The server refuses a receipt of no amount.
		send("0");
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, null);
		// The refused upload is reported by toast, and the local row keeps an error icon.
		LPCreditHistoryFragment page = run.waitForPage(main, LPCreditHistoryFragment.class);
		run.waitFor(new AppRun.Condition() {
			public boolean met() {
				return "The receipt could not be sent. Please try again.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		run.settle(1500);
		assertEquals(R.drawable.error, icon(row(page, 0)));
	}

	@Test
	public void actionBarShowsServerCreditHistory() throws Exception {
		post("/loyalty/receipts?accessToken=" + token, "{\"amount\":7.5,\"imageUrl\":\"http://127.0.0.1/i\"}");
		// A receipt and a claim on the server before launch, so the history lists both, newest
		// first.
		post("/loyalty/giftcards/claim", "accessToken=" + token);
		main = run.launch();
		run.waitForPage(main, LPMainFragment.class);
		RoboMenu menu = new RoboMenu();
		// The menu is built on a RoboMenu to check that item 15 carries the credit history icon
		// before selecting it.
		main.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(15);
		assertEquals(R.drawable.credithistory, shadowOf(item.getIcon()).getCreatedFromResId());
		main.onOptionsItemSelected(item);
		LPCreditHistoryFragment page = history();
		assertEquals("Credit history", ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
		// The claim row shows its $10 with no points and is approved; the receipt row is pending
		// with 70 points.
		assertEquals("Gift card claimed|$10|just now|", texts(row(page, 0)));
		assertEquals(R.drawable.approved, icon(row(page, 0)));
		assertEquals("Receipt|$7.5|just now|70|points|", texts(row(page, 1)));
		assertEquals(R.drawable.pending, icon(row(page, 1)));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void creditHistoryKeepsKnownStatusOrNegativePointsAndPutsTheLocalReceiptFirst() throws Exception {
		LPQueuedReceipt queued = LPQueuedReceipt.get(run.context, AppRun.PAGE_ID);
		queued.createFile();
		queued.setAmount(4.5);
		queued.commit();
		// org.json accepts the single-quoted keys used here.
		LPPageData data = new LPPageData(new JSONObject("{'id':'lp-page-1','feeds':[{'loyaltyProgramId':'lp1'}]}"));
		Object feed = data.createReceiptFeedData(data.getContent(0), run.context, AppRun.PAGE_ID);
		// parseResult is reached through reflection on IResponseHandler and invoked on the receipt
		// feed's handler with a null second argument.
		Method parse = PageFeedImpl.IResponseHandler.class.getDeclaredMethod("parseResult", JSONObject.class, Object.class);
		parse.setAccessible(true);
		JSONObject answer = new JSONObject("{'content':[{'status':1,'pointValue':30},{'status':9,'pointValue':0},"
				+ "{'status':9,'pointValue':-5},{'status':2}]}");
		List<ILoyaltyProgramCreditItemData> items = ((Pair<Void, List<ILoyaltyProgramCreditItemData>>) parse
				.invoke(((PageFeedImpl<?, ?>) feed).getResponseHandler(), answer, null)).second;
		// Four server entries give four items: the local receipt comes first, the status 9 entry
		// with 0 points is dropped, the one with -5 points is kept, and status 2 maps to APPROVED.
		assertEquals(4, items.size());
		assertEquals(CreditStatus.READY_FOR_UPLOAD, items.get(0).getStatus());
		assertEquals(4.5, items.get(0).getAmount(), 0);
		// The local row's time is its capture time in milliseconds divided down to seconds.
		assertEquals(queued.getCapturedAt() / 1000, items.get(0).getTimeInUTCSeconds());
		assertEquals(30, items.get(1).getPoints());
		assertEquals(-5, items.get(2).getPoints());
		assertEquals(CreditStatus.APPROVED, items.get(3).getStatus());
	}

	@Test
	public void queuedReceiptCommitsSurvivesRestartAndClears() throws Exception {
		LPQueuedReceipt queued = LPQueuedReceipt.get(run.context, AppRun.PAGE_ID);
		File part = queued.addPicture(new byte[] { 1, 2, 3 });
		queued.setReceiptId(7);
		queued.setAmount(3);
		queued.commit();
		// Dropping the singleton makes get read the committed receipt back from storage, as after
		// a restart.
		ReflectionHelpers.setStaticField(LPQueuedReceipt.class, "sInstance", null);
		queued = LPQueuedReceipt.get(run.context, AppRun.PAGE_ID);
		assertEquals(Arrays.asList(part.getPath()), queued.getImages());
		LPReceiptDetails committed = queued.getReadyForUploadReceipt();
		assertEquals(7, committed.getId());
		assertEquals(Arrays.asList(part.getPath()), committed.getFileNames());
		// Another loyalty page keeps its receipts apart.
		assertNull(LPQueuedReceipt.get(run.context, "lp-page-2").getReadyForUploadReceipt());
		// clear deletes the part files and the committed receipt together.
		queued.clear();
		assertFalse(part.exists());
		assertNull(queued.getReadyForUploadReceipt());
		assertFalse(queued.isQueued());
	}

	@Test
	public void amountControlIsMandatoryAndDecimal() {
		// PreferencesWrapper is set up with the test context before the control is created.
		PreferencesWrapper.init(run.context);
		InputTextControl control = new InputTextControl(run.context, null);
		control.setSubType(IControl.SubType.NUMBER_DECIMAL);
		control.setMandatory(true);
		control.createControl(LayoutInflater.from(run.context), false);
		// An empty mandatory field and text that is no number each give their own error; " 12.5 "
		// with spaces is accepted and leaves no error.
		String[][] cases = { { "", "This field is required" }, { ".", "Please enter a valid number" },
				{ "abc", "Please enter a valid number" }, { " 12.5 ", null } };
		for (String[] c : cases) {
			control.getEditText().setText(c[0]);
			assertEquals(c[1] == null, control.isValid(true));
			assertEquals(c[1], control.getEditText().getError() == null ? null : control.getEditText().getError().toString());
		}
		// Once the field is optional, an empty value is valid.
		control.setMandatory(false);
		control.getEditText().setText("");
		assertTrue(control.isValid(false));
	}
}
