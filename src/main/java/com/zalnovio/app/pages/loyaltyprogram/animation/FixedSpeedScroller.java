package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that ignores the duration its caller asks for (ViewPager computes one from the
 * distance) and always scrolls in the duration set with setDuration.
 */
public class FixedSpeedScroller extends Scroller {

	private static final int DEFAULT_DURATION = 250;

	private int mDuration = DEFAULT_DURATION;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
