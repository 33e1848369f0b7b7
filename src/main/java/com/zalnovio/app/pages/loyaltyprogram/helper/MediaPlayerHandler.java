package com.zalnovio.app.pages.loyaltyprogram.helper;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the short sounds of the loyalty screens; each player is released when its sound ends.
 */
public class MediaPlayerHandler {

	private static MediaPlayerHandler sInstance;

	private MediaPlayerHandler() {
	}

	/**
	 * Synchronized so two first calls on different threads cannot create two handlers.
	 */
	public static synchronized MediaPlayerHandler getInstance() {
		if (sInstance == null) {
			sInstance = new MediaPlayerHandler();
		}
		return sInstance;
	}

	public void playSound(Context context, int rawResId) {
		// Animation callbacks may call this after the screen has left its activity.
		if (context == null) {
			return;
		}

		// create returns null when the sound cannot be prepared.
		MediaPlayer mediaPlayer = MediaPlayer.create(context, rawResId);
		if (mediaPlayer == null) {
			return;
		}

		// Each call makes its own player, so sounds can overlap; this listener frees each one when
		// it ends.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mediaPlayer.start();
	}
}
