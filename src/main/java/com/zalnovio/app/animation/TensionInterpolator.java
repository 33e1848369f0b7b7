package com.zalnovio.app.animation;

import android.view.animation.Interpolator;

/**
 * Moves past the end value and settles back on it, like a released spring.
 */
public class TensionInterpolator implements Interpolator {
	private static final float DEFAULT_TENSION = 2.0f;

	private final float mTension;

	public TensionInterpolator() {
		mTension = DEFAULT_TENSION;
	}

	@Override
	public float getInterpolation(float t) {
		t -= 1.0f;
		// With tension 2, f(0)=0 and f(1)=1, with a peak of about 1.13 near t=0.56.
		return t * t * ((mTension + 1) * t + mTension) + 1.0f;
	}
}
