package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout width and height of a view from its current size to the given size and,
 * when setToLayoutMarginTop was called, its top margin too.
 */
public class ResizeAnimation extends Animation {

	private final View mView;
	private final float mToWidth;
	private final float mToHeight;
	private float mFromWidth;
	private float mFromHeight;

	private boolean mAnimateMarginTop = false;
	private int mToMarginTop;
	private int mFromMarginTop;

	public ResizeAnimation(View view, float toWidth, float toHeight) {
		mView = view;
		mToWidth = toWidth;
		mToHeight = toHeight;
	}

	public void setToLayoutMarginTop(int toMarginTop) {
		mToMarginTop = toMarginTop;
		mAnimateMarginTop = true;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The start values are read when the animation starts, not when it is built.
		mFromWidth = mView.getWidth();
		mFromHeight = mView.getHeight();
		ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			mFromMarginTop = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
		layoutParams.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
		layoutParams.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);

		if (mAnimateMarginTop && layoutParams instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) layoutParams).topMargin = (int) (mFromMarginTop + (mToMarginTop - mFromMarginTop) * interpolatedTime);
		}

		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
