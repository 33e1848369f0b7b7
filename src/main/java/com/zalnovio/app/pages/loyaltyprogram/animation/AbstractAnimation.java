package com.zalnovio.app.pages.loyaltyprogram.animation;

/**
 * Base type of the animations reported through CustomAnimationListener.
 */
public abstract class AbstractAnimation {
}
