/*
 * Draws a translucent frame over whatever lies beneath the view: a band across the top and a band
 * down each side, leaving the middle open down to the bottom edge. Band sizes come from dimension
 * resources read once in the constructor.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalnovio.app.R;
import com.zalnovio.app.utils.ViewUtils;

public class LPReceiptCaptureOverlay extends View
{

	// Opacity for overlay (white and grey)
	private static final int OVERLAY_OPACITY = (int) (0.80 * 255f);

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mRect = new Rect();
	private final Paint mSemiWhiteBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mWhiteBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final int decalHeight;
	private final int decalSize;
	private final int decalWidth;
	private final int previewMarginHorizontal;

	private final int previewMarginTop;

	{
		mOverlayPaint.setColor(Color.parseColor("#2c2c39"));
		// Set after the colour, so this alpha replaces whatever alpha the parsed colour carries.
		mOverlayPaint.setAlpha(OVERLAY_OPACITY);

		// Plain white paint for the preview border
		mWhiteBorderPaint.setColor(Color.WHITE);

		// Display a white, semi-transparent rectangle inside (stroked) the border
		mSemiWhiteBorderPaint.setColor(Color.WHITE);
		mSemiWhiteBorderPaint.setAlpha(OVERLAY_OPACITY);
		mSemiWhiteBorderPaint.setStyle(Paint.Style.STROKE);

	}

	public LPReceiptCaptureOverlay(Context context)
	{
		this(context, null);
	}

	public LPReceiptCaptureOverlay(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);

		previewMarginHorizontal = (int) getResources().getDimension(R.dimen.receipt_capture_preview_margin_horizontal);
		previewMarginTop = (int) getResources().getDimension(R.dimen.receipt_capture_preview_margin_top);
		decalSize = (int) getResources().getDimension(R.dimen.receipt_capture_decal_size);
		decalWidth = (int) getResources().getDimension(R.dimen.receipt_capture_decal_width);
		decalHeight = (int) getResources().getDimension(R.dimen.receipt_capture_decal_height);

		ViewUtils.dashedPathEffectBugWorkAround(this);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		getDrawingRect(mRect);
		int mt, mr, ml;
		int l = ml = mRect.left;
		int t = mt = mRect.top;
		int r = mr = mRect.right;
		int b = mRect.bottom;
		ml += previewMarginHorizontal;
		mt += previewMarginTop;
		mr -= previewMarginHorizontal;
		// Example: a 1080×1920 view with horizontal margin 60 and top margin 200 gets a top band
		// spanning 0–1080 by 0–200, a left band 0–60 and a right band 1020–1080, both running from
		// 200 to 1920. The window 60–1020 stays uncovered, and nothing is drawn along the bottom.
		canvas.drawRect(l, t, r, mt, mOverlayPaint);
		canvas.drawRect(l, mt, ml, b, mOverlayPaint);
		canvas.drawRect(mr, mt, r, b, mOverlayPaint);
	}

}
