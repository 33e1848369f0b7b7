package com.zalnovio.app.pages.loyaltyprogram.animation;

/**
 * Receives the animation instance that just finished, so one listener can serve several
 * animations.
 */
public interface CustomAnimationListener
{
	/**
	 * Notifies the end of an animation.
	 */
	void onAnimationEnd(AbstractAnimation abstractAnimation);
}
