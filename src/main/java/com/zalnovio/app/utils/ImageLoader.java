package com.zalnovio.app.utils;

import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * Puts images into image views.
 */
public class ImageLoader {
	private static final long FADE_IN_DURATION_MS = 300;
	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	private static final ImageLoader sInstance = new ImageLoader();

	private ImageLoader() {
	}

	public static ImageLoader getInstance() {
		return sInstance;
	}

	/**
	 * Shows the drawable resource in the view, fading it in when fadeIn is set.
	 */
	public void loadImage(ImageView imageView, int resId, boolean fadeIn) {
		imageView.setImageResource(resId);
		if (fadeIn) {
			// Runs from fully transparent to opaque over 300 ms.
			AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
			fadeInAnimation.setDuration(FADE_IN_DURATION_MS);
			imageView.startAnimation(fadeInAnimation);
		}
	}
}
