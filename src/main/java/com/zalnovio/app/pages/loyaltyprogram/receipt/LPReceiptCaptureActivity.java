/*
 * Runs the receipt capture screen for one loyalty page: it takes the page id and receipt id from
 * the launch intent, shows the capture fragment and can switch to a preview fragment. The captured
 * parts live in the shared LPQueuedReceipt for that page, fetched through getQueuedReceipt.
 * looksGood commits the queue as a ready-for-upload receipt and returns RESULT_OK; cancel, back
 * and any other finishing path clear the queue instead.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;

public class LPReceiptCaptureActivity extends FragmentActivity
{
	private boolean isCaptureComplete = false;
	private String mPageId;
	private int mReceiptId;
	private int sizeHeader = 0;
	private int sizeButtomView = 0;

	public int getSizeButtomView()
	{
		return sizeButtomView;
	}

	public int getSizeHeader()
	{
		return sizeHeader;
	}

	public void setSizeHeader(int sizeHeader)
	{
		this.sizeHeader = sizeHeader;
	}

	public void setSizeButtomView(int sizeButtomView)
	{
		this.sizeButtomView = sizeButtomView;
	}

	public void cancelCapture(View view)
	{
		Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.cancel_click", "frequentbuyer.scanreciept", null, false);
		getQueuedReceipt().clear();
		finish();
	}

	public LPQueuedReceipt getQueuedReceipt()
	{
		// LPQueuedReceipt.get builds a fresh instance when the page id differs, and its
		// constructor takes no receipt id, so the id is set on every call. The default -1 makes
		// commit use the capture time as the id.
		final LPQueuedReceipt queuedReceipt = LPQueuedReceipt.get(this, mPageId);
		queuedReceipt.setReceiptId(mReceiptId);
		return queuedReceipt;
	}

	public void back(View view)
	{
		Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.retake_click", "frequentbuyer.scanreciept", null, false);
		onBackPressed();
	}

	public void looksGood()
	{
		sendClickUsage(LP_REC_SAVE);
		// Set before finish so onDestroy sees a completed capture and does not clear the queue,
		// which would also delete the details file that commit writes.
		isCaptureComplete = true;
		setResult(Activity.RESULT_OK);
		getQueuedReceipt().commit();
		finish();
	}

	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}

	@Override
	public void onBackPressed()
	{
		// Clears before popping, so backing out of the preview also drops the captured parts.
		getQueuedReceipt().clear();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Read first, because getQueuedReceipt below depends on both values.
		mPageId = getIntent().getStringExtra("pageId");
		mReceiptId = getIntent().getIntExtra("receiptId", -1);

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
		setContentView(R.layout.loyalty_program_receipt_capture_activity);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LPQueuedReceipt queuedReceipt = getQueuedReceipt();
		// Each launch starts from an empty queue, dropping parts left over from an earlier
		// capture; a recreated screen keeps the parts its restored fragment shows.
		if (savedInstanceState == null)
		{
			queuedReceipt.clear();
		}

		isCaptureComplete = false;

		if (savedInstanceState == null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.fragment_container, new LPReceiptCaptureFragment()).commit();
		}

		sendClickUsage(LP_REC_START);
	}

	@Override
	protected void onDestroy()
	{
		// Any exit other than looksGood discards captured parts; a screen destroyed only to be
		// recreated keeps them.
		if (!isCaptureComplete && isFinishing())
		{
			getQueuedReceipt().clear();
		}
		super.onDestroy();
	}

	private static final int LP_REC_START = 15;
	private static final int LP_REC_PREV = 16;
	private static final int LP_REC_SAVE = 17;

	private void sendClickUsage(int id)
	{
		IAnalytics analytics = Injector.getInstance().inject(IAnalytics.class);
		// The id is sent as its decimal string, so LP_REC_SAVE becomes "17".
		analytics.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().category(0).action(21)
				.schemeType(String.valueOf(id)).build());
	}

	public void showPreview(View view)
	{
		sendClickUsage(LP_REC_PREV);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Added to the back stack, so back returns to the capture fragment.
		fragmentTransaction.replace(R.id.fragment_container, new LPReceiptPreviewFragment()).addToBackStack(null).commit();
	}

	public String getPageId()
	{
		return mPageId;
	}
}
