/*
 * A RelativeLayout that lets the user drag a separate content view downward with one pointer and
 * springs it back on release. ACTION_DOWN records the active pointer and sets a pivot. ACTION_MOVE
 * starts a drag once movement exceeds the touch slop, then adds each delta to the content's
 * translationY, kept within 0 to mThreshold. UP or CANCEL animates the translation back to 0 and
 * scales the top view back to 1. setContentLayout must be called first, otherwise touches are not
 * consumed, and the top view is looked up lazily from the ViewPager. The refresh flag and listener
 * are only stored for callers through IPullToRefreshView.
 */
package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.zalnovio.app.Utils;
import com.zalnovio.app.animation.TensionInterpolator;
import com.zalnovio.app.pages.generic.IPullToRefreshView;

public class MotionLayout extends RelativeLayout implements IPullToRefreshView {

    // Constants for Z axis rotation
    private static final double DISORDERED_MAX_ROTATION_RADIANS = Math.PI / 64.0d;

    public static final int PULL_TO_REFRESH_MAX_VALUE = 50;

    public static final int INVALID_POINTER_ID = -1;

    private int mFlingSlop;

    /**
     * Distance in pixels that Y must move from the last recorded position before a drag starts.
     */
    private int mTouchSlop;
    private boolean mDragging;
    private float mLastTouchX, mLastTouchY;

    /**
     * Pointer whose Y position drives the drag; replaced when that pointer lifts while another
     * stays down.
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    /** The bounds on the screen for the child view */
    private final Rect childRect = new Rect();

    /**
     * Reused for the inverse of this view's transform, so touch points are mapped without
     * allocating a matrix per event.
     */
    private final Matrix mMatrix = new Matrix();

    private static int REFRESH_PULL_AREA = -1;

    /**
     * View that is actually translated; while null, onTouchEvent returns false and the gesture is
     * not consumed.
     */
    private View mContentLayout;
    /**
     * Scaled back to 1 on release; once found it is kept, so later page changes in the ViewPager
     * do not replace it.
     */
    private View mTopLayout;
    private ViewPager mViewPager;

    private boolean motionEnabled;

    private boolean mTopScaleEnabled;

    /**
     * Maximum downward translation in pixels: 245 by default, 120 once top scaling is turned off.
     */
    private int mThreshold = 245;

    private float startY;

    public MotionLayout(Context context) {
        super(context);
        init(context);
    }

    public MotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MotionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(21)
    public MotionLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
    /**
     * Called from every constructor, so motion and top scaling start enabled and both slops come
     * from the device configuration.
     */
    private void init(Context context) {
        motionEnabled = true;
        mTopScaleEnabled = true;
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mFlingSlop = configuration.getScaledMinimumFlingVelocity();
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    public boolean isMotionEnabled() {
        return motionEnabled;
    }

    public void setMotionEnabled(boolean motionEnabled, boolean topScaleEnabled) {
        this.motionEnabled = motionEnabled;
        this.mTopScaleEnabled = topScaleEnabled;
        // Passing true later does not restore 245; the threshold stays at 120.
        if (!topScaleEnabled) mThreshold = 120;
    }

    public boolean isTopScaleEnabled() {
        return mTopScaleEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mContentLayout == null || !isMotionEnabled()) return false;

        if (mTopLayout == null && mViewPager != null) {
            // Finds the page whose tag equals the current item index, boxed as an Integer.
            mTopLayout = mViewPager.findViewWithTag(mViewPager.getCurrentItem());
        }

        Log.d("Touch Event", MotionEvent.actionToString(ev.getActionMasked()) + " ");
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int pointerIndex = ev.getActionIndex();
                final float y = ev.getY(pointerIndex);

                mLastTouchY = y;
                // Save the ID of this pointer.
                mActivePointerId = ev.getPointerId(pointerIndex);

                // doing pivots
                float touchTargetY = y - mContentLayout.getTop();
                final float[] point = {touchTargetY};


                getMatrix().invert(mMatrix);
                mMatrix.mapPoints(point);
                setPivotY(point[0]);

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A tap without a drag ends here with no animation, but it is still reported as
                // consumed.
                if (mDragging == false) {
                    return true;
                }

                mDragging = false;
                mActivePointerId = INVALID_POINTER_ID;


                // Over 250 ms, translation goes back to 0 and the pivot moves back to half the
                // content height.
                ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mContentLayout,
                        PropertyValuesHolder.ofFloat("translationY", 0f),
                        PropertyValuesHolder.ofFloat("pivotY", mContentLayout.getHeight()/2.0f)).setDuration(250);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.start();

                // if the top layout is being scaled, then we return it to its normal state
                if (mTopLayout != null) {
                    mTopLayout.animate().setDuration(250).setInterpolator(new TensionInterpolator())
                            .scaleX(1).scaleY(1);
                }

                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float y = ev.getY(pointerIndex);
                // Before a drag starts, mLastTouchY stays at the DOWN position, so dy is the total
                // distance moved. For example, DOWN at 100 and MOVE at 110 with a slop of 8 gives
                // dy 10 and starts the drag.
                final float dy = (y - mLastTouchY);

                if (Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                    Utils.Log.d("touch","dragging == true");
                }

                if (mDragging == false) {
                    return true;
                }
                Utils.Log.d("touch", "delta y:" + dy + ", last touch Y: " + mLastTouchY);


                // A move that would leave the range is skipped, not clamped. With translation 240,
                // threshold 245 and dy 10, the result 250 is ignored and the translation stays at
                // 240.
                final float translationY = mContentLayout.getTranslationY() + dy;
                int top = mContentLayout.getTop();
                Utils.Log.d("touch","TOP:" + top + ", translationY: " + translationY);
                // limit the move up and move down
                if (translationY <= mThreshold) {
                    if (translationY >= 0f) {
                        mContentLayout.setTranslationY(translationY);
                    }
                }
                // Updated only while dragging, so each later dy is the change since the previous
                // MOVE.
                mLastTouchY = y;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Extract the index of the pointer that left the touch sensor
                int pointerIndex2 = ev.getActionIndex();
                int pointerId = ev.getPointerId(pointerIndex2);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex2 == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
        }
        return true;
    }

    /**
     * An alternate handler that moves this layout itself by changing its topMargin, rather than
     * translating the content view. Because it is not an override, it runs only when called
     * directly.
     */
    public boolean onTouchEvent_current_view(MotionEvent ev) {
        Log.d("Touch Event", MotionEvent.actionToString(ev.getActionMasked()) + " ");
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int pointerIndex = ev.getActionIndex();
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer.
                mActivePointerId = ev.getPointerId(pointerIndex);

                // Both coordinates are relative to this layout's own position, mapped into its
                // untransformed space, and used as pivots.
                final float[] point = {x - this.getLeft(), y - this.getTop()};

                this.getMatrix().invert(mMatrix);
                mMatrix.mapPoints(point);
                this.setPivotX(point[0]);
                this.setPivotY(point[1]);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mDragging == false) {
                    // Uses break rather than return, so the method still reports the event as
                    // consumed.
                    break;
                }

                mDragging = false;
                mActivePointerId = INVALID_POINTER_ID;

                ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("translationY", 0f),
                        PropertyValuesHolder.ofFloat("pivotX", this.getWidth() / 2.0f), PropertyValuesHolder.ofFloat("pivotY", this.getHeight() / 2.0f)).setDuration(250);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.start();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float y = ev.getY(pointerIndex);
                final float dy = (y - mLastTouchY);

                if (Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                    Utils.Log.d("touch","dragging == true");
                }

                if (mDragging == false) {
                    break;
                }
                Utils.Log.d("touch", "delta y:" + dy);


                // Requires the parent to supply RelativeLayout.LayoutParams. The int topMargin
                // truncates the float delta: 10 plus 3.7 gives 13.
                RelativeLayout.LayoutParams params = (LayoutParams) this.getLayoutParams();
                params.topMargin += dy;
                this.setLayoutParams(params);
                mLastTouchY = y;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Extract the index of the pointer that left the touch sensor
                int pointerIndex2 = ev.getActionIndex();
                int pointerId = ev.getPointerId(pointerIndex2);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex2 == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
        }

        return true;
    }

    /** The pull-to-refresh listener */
    private PullToRefreshListener mListener;

    /** Represents if this view can be pulled down */
    private boolean mPullDownEnabled;

    @Override
    public boolean isRefreshable() {
        // Returns the flag set through setRefreshable.
        return mPullDownEnabled;
    }

    /**
     * Sets the listener for this
     *
     * @param listener
     *            The listener
     */
    @Override
    public void setPullToRefreshListener(PullToRefreshListener listener) {
        this.mListener = listener;
    }

    @Override
    public void setRefreshable(boolean isEnabled) {
        mPullDownEnabled = isEnabled;

    }

    /**
     * Must be set before touch handling does anything.
     */
    public void setContentLayout(View contentLayout) {
        this.mContentLayout = contentLayout;
    }

    /**
     * Used only while no top view has been found yet.
     */
    public void setViewPager(ViewPager mViewPager) {
        this.mViewPager = mViewPager;
    }
}
