/*
 * Shows a live back-camera preview and lets the user photograph a receipt in parts. Each shot is
 * decoded, downsampled, rotated, written as a JPEG into a new file from the activity's queued
 * receipt, and slid away as a thumbnail. The accelerometer disables the snap button while the
 * device is not held flat. The fragment opens mCamera, and the inner CameraPreview reads it to
 * configure the camera and start or stop the preview. mIsSnapReady gates the snap button: it is
 * cleared while a capture runs or the surface is gone, and set again when the preview starts or a
 * capture animation ends.
 */
package com.zalnovio.app.pages.loyaltyprogram.receipt;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.ConduitFragment;
import com.zalnovio.app.utils.CameraUtils;
import com.zalnovio.app.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passed to Camera.takePicture as the JPEG callback, so each shot arrives in onPictureTaken. As a
 * SensorEventListener it receives accelerometer readings for the flatness check.
 */
public class LPReceiptCaptureFragment extends ConduitFragment implements Camera.PictureCallback, SensorEventListener {
    /**
     * Keys resolved through Utils.Strings.getTranslatedText. LMS_TRY_AGAIN_TOAST and LMS_TRY_AGAIN
     * hold the same key.
     */
    public final static String LMS_TAP_TO_FOCUS_TOAST = "{$LoyaltyProgramTapToFocusToast}";
    public final static String LMS_TRY_AGAIN_TOAST = "{$LoyaltyProgramCameraErrorTryAgainToast}";
    private static final String LMS_KEEP_DEVICE_FLAT = "{$LoyaltyProgramKeepDeviceFlatToast}";
    private static final String LMS_LONG_RECEIPT = "{$LoyaltyProgramLongReceiptToast}";
    private static final String LMS_TRY_AGAIN = "{$LoyaltyProgramCameraErrorTryAgainToast}";

    /**
     * Longest side bound. onPictureTaken uses it for the decode sample size, and scaleBitmap uses
     * it as the target side.
     */
    private static final int MAX_SIZE = 1024;
    /**
     * Bound on the accelerometer's z value. A phone lying flat reads about 9.8, so the button
     * stays enabled; tilted far enough that z drops to 6, it is disabled.
     */
    public static final int Z_INDEX_THRESHHOLD = 7;

    private boolean mIsFocusAreaSupported = false;
    private Camera mCamera;
    private int mCameraDisplayRotation;
    private View mHeaderView;
    private View mSnapButton;

    private Animation mSlideUp;
    private View mProgress;
    private View mUnderline;
    private TextView mCounter;
    private ViewGroup mCounterLayout;
    /**
     * Index into CameraPreview.flashModes for the flash mode currently applied.
     */
    private int mFlashMode;
    private ImageView mFlashToggle;
    private ImageView mCaptureAnimation;
    private View captureAnimationLayout;
    private TranslateAnimation mTranslateAnimation;
    private View bottomControlContainer;
    private View mCircleView;
    private Animation mRippleAnimation;
    private View mDoneButton;
    /**
     * Size chosen by CameraPreview.init: a picture size on Lollipop and later, a preview size
     * before that.
     */
    private Camera.Size mSize;
    private int mImageFormat;
    private SensorManager mSensorManager;
    private Sensor mSenAccelerometer;
    private Toast mKeepDeviceFlatToast;
    private Toast mTapToFocusToast;
    private Handler mHandler;
    /**
     * True while the keep-flat toast is showing, so the sensor handler shows or cancels it only
     * when the state changes, not on every reading.
     */
    private boolean mToastVisible;
    /**
     * Cleared by a snap tap and by surfaceDestroyed. Set again by surfaceCreated and when a
     * capture's slide animation ends, so a second tap can't start another capture while one is
     * running.
     */
    public final AtomicBoolean mIsSnapReady = new AtomicBoolean();
    /**
     * Time in milliseconds of the last tap-to-focus, and 0 when there has been none since the
     * surface was created. Any non-zero value makes the snap button skip its own auto-focus.
     */
    private long mLastFocusTime = 0;
    /**
     * Stays null unless loadSound runs on a new enough SDK.
     */
    private MediaActionSound mShutterActionSound = null;
    private CameraPreview mCameraPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // In a right-to-left language the mirrored layout is inflated instead.
        final boolean rtl = Injector.getInstance().inject(IAppData.class).isRtl();
        final int layoutId;
        if (rtl) {
            layoutId = R.layout.loyalty_program_receipt_capture_rtl;
        } else {
            layoutId = R.layout.loyalty_program_receipt_capture;
        }
        ViewGroup root = (ViewGroup) inflater.inflate(layoutId, container, false);
        // Created on the thread building the view, so showPreviewWithAnimation can post view
        // updates to it from the picture callback.
        mHandler = new Handler();
        loadSound();
        mCounterLayout = (ViewGroup) root.findViewById(R.id.counter_layout);
        mCounter = (TextView) root.findViewById(R.id.counter);
        mUnderline = root.findViewById(R.id.dashed_line);

        mCaptureAnimation = (ImageView) root.findViewById(R.id.capture_animation);
        captureAnimationLayout = root.findViewById(R.id.capture_animation_layout);

        bottomControlContainer = root.findViewById(R.id.bottom_controls_container);
        ViewTreeObserver vto = bottomControlContainer.getViewTreeObserver();
        // Reports the measured height of the bottom controls to the activity after the first
        // layout. The listener then removes itself so it runs only once. showPreviewWithAnimation
        // later reads this height back to size its slide.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = bottomControlContainer.getViewTreeObserver();
                ((LPReceiptCaptureActivity) getActivity()).setSizeButtomView(bottomControlContainer.getHeight());
                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        mHeaderView = root.findViewById(R.id.header);
        ViewTreeObserver vto1 = mHeaderView.getViewTreeObserver();
        // Reports the header's measured height to the activity once, in the same way as for the
        // bottom controls.
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = mHeaderView.getViewTreeObserver();
                ((LPReceiptCaptureActivity) getActivity()).setSizeHeader(mHeaderView.getHeight());
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
        mProgress = root.findViewById(R.id.progress);
        TextView longReceiptTitle = (TextView) root.findViewById(R.id.title_suffix);
        mFlashToggle = (ImageView) root.findViewById(R.id.flash_toggle);

        mDoneButton = root.findViewById(R.id.done_button);
        mSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.receipt_capture_slide_up);
        // The listener re-arms snapping and enables the done button when the slide-up ends.
        mSlideUp.setAnimationListener(mSlideUpAnimationListener);

        mRippleAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ripple);
        // Built once and reused, so the sensor handler can show and cancel the same toast.
        mKeepDeviceFlatToast = Utils.Toasts.makeCenterToast(getActivity(), Utils.Strings.getTranslatedText(LMS_KEEP_DEVICE_FLAT, null), Toast.LENGTH_SHORT);
        Utils.Strings.setTranslatedString(longReceiptTitle, LMS_LONG_RECEIPT, null);

        ViewUtils.dashedPathEffectBugWorkAround(mUnderline);

        // If opening or configuring the camera throws, the try-again toast is shown and the view
        // is still returned. mCameraPreview then stays null, which also keeps onResume from
        // reopening a camera.
        try {
            int backCameraId = CameraUtils.getBackCameraId();
            // The camera must be open before CameraPreview is built, because its constructor reads
            // mCamera's parameters.
            mCamera = Camera.open(backCameraId);
            mCameraPreview = new CameraPreview(getActivity());
            mCircleView = root.findViewById(R.id.snap_circle);
            startCameraRippleAnimation();
            mSnapButton = root.findViewById(R.id.snap_button);
            // A tap is ignored unless mIsSnapReady is set. The progress view shows until
            // showPreviewWithAnimation hides it.
            mSnapButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (mIsSnapReady.get()) {
                        mIsSnapReady.set(false);
                        mProgress.setVisibility(View.VISIBLE);
                        // Skip auto-focus when the user has already focused by tapping the preview
                        if (mLastFocusTime > 0) {
                            takePicture();
                        } else {
                            // The picture is taken whether auto-focus succeeds or not. The
                            // analytics event is sent only on this branch.
                            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                    takePicture();
                                }
                            });
                            Utils.Usages.sendAnalytics("frequentbuyer.scanreciept.scan_click", "frequentbuyer.scanreciept",
                                    null, false);
                        }
                    }
                }
            });
            final String translatedText = Utils.Strings.getTranslatedText(LMS_TAP_TO_FOCUS_TOAST, null);
            mTapToFocusToast = Utils.Toasts.makeCenterToast(getActivity(), translatedText, Toast.LENGTH_SHORT);
            mTapToFocusToast.show();
            // Index 0 puts the preview behind every other child, so the controls draw on top of
            // it.
            root.addView(mCameraPreview, 0);
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            //setting mAccelerometer variable
            mSenAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The listener is removed in onPause and registered again in onResume.
            mSensorManager.registerListener(this, mSenAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            // Applies the layout colours to the whole view tree.
            LayoutApplier.getInstance().applyColors(root);
        } catch (Exception e) {
            Utils.Log.e(getClass().getName(), "Failed to create ReceiptCaptureFragment View", e);
            final String translatedText = Utils.Strings.getTranslatedText(LMS_TRY_AGAIN, null);
            Utils.Toasts.makeCenterToast(getActivity(), translatedText, Toast.LENGTH_SHORT).show();
        }
        return root;
    }

    /**
     * Restarts the ripple only when it is not already running, so repeated sensor readings don't
     * restart it each time.
     */
    private void startCameraRippleAnimation() {
        if (mRippleAnimation.hasEnded() || !mRippleAnimation.hasStarted()) {
            mCircleView.startAnimation(mRippleAnimation);
        }
    }

    private void stopCameraRippleAnimation() {
        mCircleView.clearAnimation();
    }

    /**
     * The sound is loaded ahead of time so onPictureTaken can play it at once.
     */
    @SuppressWarnings("ConstantConditions")
    @TargetApi(16)
    private void loadSound() {
        if (DeviceSettings.isSdkGreaterThanJellyBean()) {
            mShutterActionSound = new MediaActionSound();
            mShutterActionSound.load(MediaActionSound.SHUTTER_CLICK);
        }
    }

    /**
     * Newer SDKs take a float alpha; older ones take an int from 0 to 255. For example 0.3f
     * becomes (int) 76.5, that is 76.
     */
    @SuppressWarnings("deprecation")
    public static void setAlpha(ImageView imageView, float alpha) {
        if (DeviceSettings.isSdkGreaterThanHoneyComb()) {
            imageView.setAlpha(alpha);
        } else {
            imageView.setAlpha((int) (alpha * 255));
        }
    }

    /**
     * Releases the camera if surfaceDestroyed has not already done so, and nulls it so the release
     * happens once.
     */
    @Override
    public void onDestroy() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shutter sound is loaded again with the next view.
        if (mShutterActionSound != null) {
            mShutterActionSound.release();
        }
    }

    /**
     * With no captured parts yet, the done button is dimmed and made unclickable. A finished
     * capture animation enables it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getQueuedReceipt().getNumParts() <= 0) {
            disableDoneButton();
        }
        // surfaceDestroyed releases the camera and clears mCamera, so it is reopened and set up
        // again here when the fragment returns. A view built without a camera has no preview, and
        // nothing is reopened for it.
        if (mCamera == null && mCameraPreview != null) {
            try {
                int backCameraId = CameraUtils.getBackCameraId();
                mCamera = Camera.open(backCameraId);
                // init reapplies focus, flash, scene, size and orientation to the new camera. The
                // preview itself starts when surfaceCreated fires.
                mCameraPreview.init(getActivity());
            } catch (Exception e) {
                Utils.Log.e(getClass().getName(), "Failed to reopen the camera", e);
                Utils.Toasts.makeCenterToast(getActivity(), Utils.Strings.getTranslatedText(LMS_TRY_AGAIN, null), Toast.LENGTH_SHORT).show();
            }
        }
        // The sensor manager exists only if onCreateView got past opening the camera.
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mSenAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Utils.Usages.sendScreenAnalytics("frequentbuyer.scanreceipt_screen");
    }

    /**
     * Alpha is changed only where View.setAlpha exists. The button is made unclickable on every
     * SDK.
     */
    @SuppressWarnings("deprecation")
    private void disableDoneButton() {
        if (DeviceSettings.isSdkGreaterThanHoneyComb()) {
            mDoneButton.setAlpha(0.4f);
        }
        mDoneButton.setClickable(false);
    }

    @SuppressWarnings("deprecation")
    private void enableDoneButton() {
        if (DeviceSettings.isSdkGreaterThanHoneyComb()) {
            mDoneButton.setAlpha(1.0f);
        }
        mDoneButton.setClickable(true);
    }

    /**
     * When the slide-up ends, it dims the capture thumbnail to 0.3, re-arms snapping and enables
     * the done button. mHasUnderLineMoved makes the counter layout visible on the first end only.
     */
    private final Animation.AnimationListener mSlideUpAnimationListener = new Animation.AnimationListener() {

        private boolean mHasUnderLineMoved = false;

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setAlpha(mCaptureAnimation, 0.3f);
            mIsSnapReady.set(true);
            enableDoneButton();
            if (!mHasUnderLineMoved && getView() != null) {
                mHasUnderLineMoved = true;
                mCounterLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Updates the counter and slides the new thumbnail up. It is posted to mHandler so the view
     * work runs on the thread that built the view.
     */
    private void showPreviewWithAnimation(final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);
                mCaptureAnimation.setImageBitmap(bitmap);
                final LPQueuedReceipt queuedReceipt = getQueuedReceipt();
                mCounter.setText(String.valueOf(queuedReceipt.getNumParts()));
                mCounterLayout.setVisibility(View.VISIBLE);
                // The slide moves up by the thumbnail height minus the bottom-controls height. For
                // example, a 1200 px thumbnail over 300 px of controls gives -900.
                int toYDelta = -(mCaptureAnimation.getHeight() - ((LPReceiptCaptureActivity) getActivity()).getSizeButtomView());
                captureAnimationLayout.clearAnimation();
                // The TranslateAnimation is created only on the first capture. On later captures
                // it is cancelled and restarted, so the distance computed the first time stays in
                // use.
                if (mTranslateAnimation != null){
                    mTranslateAnimation.cancel();
                }
                else{
                    mTranslateAnimation = new TranslateAnimation(0, 0, 0, toYDelta);
                    mTranslateAnimation.setDuration(400);
                    // fillAfter keeps the thumbnail at its end position after the slide finishes.
                    mTranslateAnimation.setFillAfter(true);
                    mTranslateAnimation.setInterpolator(new DecelerateInterpolator());
                    mTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            handleAnimationEnd();
                        }

                        // Re-arms snapping and enables the done button once the thumbnail has
                        // moved away.
                        public void handleAnimationEnd(){
                            mIsSnapReady.set(true);
                            enableDoneButton();
                            mCounterLayout.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                    });
                }

                captureAnimationLayout.startAnimation(mTranslateAnimation);

                // Fades the thumbnail to 0.6 alpha over one second while it slides.
                final ObjectAnimator animator = ObjectAnimator.ofFloat(mCaptureAnimation, "alpha", 0.6f);
                animator.setDuration(1000);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.start();
            }
        });
    }

    private void onPreviewFileReady(Bitmap bitmap) {
        showPreviewWithAnimation(bitmap);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a new file that the queued receipt creates
     * for this part. A failure is only logged, and the caller goes on to show the preview.
     */
    @SuppressWarnings("ConstantConditions")
    public void saveBitmapToFile(Bitmap bitmap) {

        final LPQueuedReceipt queuedReceipt = getQueuedReceipt();

        final File file = queuedReceipt.createFile();
        try {
            OutputStream os = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
        } catch (Exception e) {
            Utils.Log.e(this.getClass().getName(), "Failed to save image");
        }
    }

    /**
     * Recycles the bitmap on a background task, then asks the VM to collect garbage.
     */
    private void releaseBitmap(final Bitmap bitmap) {
        Utils.AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null)
                    bitmap.recycle();
            }
        });
        System.gc();
    }

    /**
     * Draws the image onto a new parentWidth by parentHeight canvas, scaled to fill the width and
     * centred vertically. preScale runs before postTranslate. For a 1000x2000 parent and a 500x400
     * image, scale is 2, the scaled height is 800, and the y offset is (2000-800)/2 = 600.
     */
    private Bitmap scaleDownImage(Bitmap bitmap, int parentWidth, int parentHeight, float imageWidth, float imageHeight) {

        Bitmap background = Bitmap.createBitmap(parentWidth, parentHeight, Bitmap.Config.ARGB_8888);

        float originalWidth = imageWidth;
        float originalHeight = imageHeight;
        Canvas canvas = new Canvas(background);
        float scale = parentWidth / originalWidth;
        float xTranslation = 0.0f;
        float yTranslation = (parentHeight - originalHeight * scale) / 2.0f;
        Matrix transformation = new Matrix();
        transformation.postTranslate(xTranslation, yTranslation);
        transformation.preScale(scale, scale);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, transformation, paint);
        return background;
    }

    //scale image
    private Bitmap scaleBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        if (width > height) {
            // landscape
            float ratio = width / (float) MAX_SIZE;
            width = MAX_SIZE;
            height = (int) (height / ratio);
        } else if (height > width) {
            // portrait
            float ratio = height / (float) MAX_SIZE;
            height = MAX_SIZE;
            width = (int) (width / ratio);
        } else {
            // square
            height = MAX_SIZE;
            width = MAX_SIZE;
        }
        bm = Bitmap.createScaledBitmap(bm, width, height, true);
        return bm;
    }

    /**
     * Only the JPEG callback is given; there are no shutter or raw callbacks. Nothing happens
     * while the camera is released.
     */
    private void takePicture() {
        if (mCamera != null) {
            mCamera.takePicture(null, null, this);
        }
    }

    /**
     * The queued receipt belongs to the host activity, which must be an LPReceiptCaptureActivity,
     * so the captured parts live beyond this fragment's view.
     */
    @SuppressWarnings("ConstantConditions")
    private LPQueuedReceipt getQueuedReceipt() {
        return ((LPReceiptCaptureActivity)getActivity()).getQueuedReceipt();
    }

    /**
     * Turns the JPEG bytes into a rotated bitmap, saves it, then animates it. Any exception is
     * logged and the rest of the steps are skipped.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {

            if (DeviceSettings.isSdkEqualOrGreaterThanLollipop()) {
                // The sound object is created on Jelly Bean and later, but played only on Lollipop
                // and later.
                mShutterActionSound.play(MediaActionSound.SHUTTER_CLICK);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the bounds. That way the sample size can be picked
            // before the full decode allocates pixels.
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            options.inInputShareable = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            // The sample size is computed from the decoded bounds and MAX_SIZE, so the full decode
            // below is smaller than the raw capture.
            options.inSampleSize = Utils.Images.calculateInSampleSize(options, MAX_SIZE, MAX_SIZE);
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            Matrix matrix = new Matrix();
            // Rotates by the display rotation that CameraPreview stored, so the saved image has
            // the same orientation as the on-screen preview.
            int displayRotation = ReceiptCaptureSettings.getDisplayRotation(getActivity());
            matrix.postRotate(displayRotation);
            Bitmap decodedBitmapRotate = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, false);

            saveBitmapToFile(decodedBitmapRotate);
            onPreviewFileReady(decodedBitmapRotate);
            // The camera stops its preview after takePicture, so it must be restarted for the next
            // shot.
            mCamera.startPreview();

        } catch (Exception e) {
            Utils.Log.e(this.getClass().getName(), "Failed in onPictureTaken", e);
        }
    }

    /**
     * Stops accelerometer updates and hides toasts while the fragment is not in front. onResume
     * registers the listener again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        cancelToasts();
    }

    private void cancelToasts() {
        if (mKeepDeviceFlatToast != null) {
            mKeepDeviceFlatToast.cancel();
        }
        if (mTapToFocusToast != null) {
            mTapToFocusToast.cancel();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // values[2] is the z-axis acceleration. It drops below Z_INDEX_THRESHHOLD as the screen
        // tilts away from facing straight up.
        Sensor mySensor = sensorEvent.sensor;
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            if (sensorEvent.values[2] < Z_INDEX_THRESHHOLD) {
                mSnapButton.setEnabled(false);
                // Shows the toast only when the device first stops being flat, not on every
                // reading.
                if (!mToastVisible) {
                    mKeepDeviceFlatToast.show();
                    mToastVisible = true;
                }
                stopCameraRippleAnimation();
            } else {
                mSnapButton.setEnabled(true);
                // Cancels the toast only when the device becomes flat again after it was shown.
                if (mToastVisible) {
                    mKeepDeviceFlatToast.cancel();
                    mToastVisible = false;
                }
                startCameraRippleAnimation();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * Inner class, so it reads and writes the fragment's camera, flash and focus fields. It
     * configures the camera when built, ties preview start and stop to the surface's life, and
     * turns taps into focus areas.
     */
    @SuppressWarnings("ConstantConditions")
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * Minimum time in milliseconds between two tap-to-focus actions.
         */
        private static final long FOCUS_THROTTLE = 3000;
        /**
         * Pixel count, 1,920,000, that the size selection in init steers towards.
         */
        private static final int MIN_PIXELS = 1280 * 1500;
        private SurfaceHolder holder;
        private final ArrayList<String> flashModes = new ArrayList<>();
        private float x;
        private float y;

        public CameraPreview(Context context) {
            super(context);
            init(context);
        }

        /**
         * Returns early in the layout designer or when no camera is open. The parameters are
         * changed in one object and applied by a single setParameters call, after which the
         * surface callback is registered.
         */
        private void init(Context context) {
            if (isInEditMode()) {
                // Don't run the code below in the Designer
                return;
            }
            if(mCamera == null){
                return;
            }
            final int backCameraId = CameraUtils.getBackCameraId();
            Camera.Parameters parameters = mCamera.getParameters();

            initFocus(parameters);
            initFlash(parameters);
            initSceneMode(parameters);

            final List<Camera.Size> allSizes;
            if (DeviceSettings.isSdkEqualOrGreaterThanLollipop()) {
                allSizes = parameters.getSupportedPictureSizes();
            } else {
                allSizes = parameters.getSupportedPreviewSizes();
            }
            // Starts with the first size, then takes any size larger than MIN_PIXELS but smaller
            // than the current one, or larger than the current one but below MIN_PIXELS. For [12M,
            // 2.07M, 0.92M] pixels it ends at 1920x1080. For an ascending list starting [307K,
            // 921K, 2.07M] it stops at 1280x720, because the outcome depends on list order.
            mSize = allSizes.get(0); // get top size
            int tempSize = mSize.width * mSize.height;
            for (int i = 0; i < allSizes.size(); i++) {
                Camera.Size size = allSizes.get(i);
                int newPixels = size.width * size.height;
                if ((MIN_PIXELS < newPixels) && (newPixels < tempSize)) {
                    tempSize = newPixels;
                    mSize = size;
                }
                else if ((tempSize < newPixels) && (newPixels < MIN_PIXELS)) {
                    tempSize = newPixels;
                    mSize = size;
                }
            }

            if (DeviceSettings.isSdkEqualOrGreaterThanLollipop()) {
                parameters.setPictureSize(mSize.width, mSize.height);
            } else {
                parameters.setPreviewSize(mSize.width, mSize.height);
            }

            // Any format other than NV21 or NV16 is logged and recorded as NV21. Only the field
            // changes; the camera parameters keep the format they reported.
            mImageFormat = parameters.getPreviewFormat();
            if (mImageFormat != ImageFormat.NV21 && mImageFormat != ImageFormat.NV16) {
                Utils.Log.e(getClass().getName(), "fail", new IllegalStateException("Unsupported preview format: " + mImageFormat));
                mImageFormat = ImageFormat.NV21;
            }

            // The rotation is stored in settings so onPictureTaken can rotate each capture by the
            // same amount.
            mCameraDisplayRotation = CameraUtils.setDisplayOrientation(getActivity(), backCameraId, mCamera);
            ReceiptCaptureSettings.setDisplayRotation(context, mCameraDisplayRotation);
            mCamera.setParameters(parameters);

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            holder = getHolder();
            holder.addCallback(this);
            // Push buffers are what camera preview needs on old platform versions; newer ones
            // ignore the call.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Uses the first supported mode in this order: "text", sports, steady photo, barcode. With
         * none supported, or no list at all, the scene mode is left unchanged.
         */
        private void initSceneMode(Camera.Parameters parameters) {
            List<String> supportedSceneModes = parameters.getSupportedSceneModes();

            if ((supportedSceneModes != null) && supportedSceneModes.contains("text")) {
                parameters.setSceneMode("text");
            } else if((supportedSceneModes != null) && supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_SPORTS)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
            } else if((supportedSceneModes != null) && supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_STEADYPHOTO)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
            } else if((supportedSceneModes != null) && supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
            }
        }

        /**
         * Records whether focus areas are supported, which setFocusArea checks before each tap. It
         * selects auto focus mode when the camera lists it.
         */
        private void initFocus(Camera.Parameters parameters) {
            // Set auto-focus.
            mIsFocusAreaSupported = CameraUtils.isFocusAreaSupported(parameters);
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            if ((supportedFocusModes != null) && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }

        /**
         * Builds the list from torch plus the first supported of off, auto or on. The toggle is
         * shown only when the list holds two modes and the SDK is below Lollipop. The starting
         * index is read back from saved settings, so it must be 0 or 1.
         */
        private void initFlashOriginal(Camera.Parameters cameraParameters) {
            List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
            flashModes.clear();
            if (supportedFlashModes != null) {
                if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
                }
                if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
                } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
                } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_ON);
                }

            }
            if (flashModes.size() == 2 && !DeviceSettings.isSdkEqualOrGreaterThanLollipop()) { // Show Toggle Flash button only if we have an alternative flash mode besides 'off'

                mFlashToggle.setVisibility(View.VISIBLE);
                mFlashToggle.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View view) {
                        // Leaving torch means applying the next mode, saving the index, and then
                        // unlocking and reconnecting the camera. Any other mode just advances to
                        // the next one and saves it.
                        if (flashModes.get(mFlashMode).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                            final Camera.Parameters cameraParameters = mCamera.getParameters();
                            mFlashMode = (mFlashMode + 1) % flashModes.size();
                            cameraParameters.setFlashMode(flashModes.get(mFlashMode));
                            mCamera.setParameters(cameraParameters);
                            ReceiptCaptureSettings.setFlashToggle(getContext(), mFlashMode);
                            mFlashToggle.setImageResource(R.drawable.ic_flash_off);
                            mCamera.unlock();
                            try {
                                mCamera.reconnect();
                            } catch (IOException e) {
                                Utils.Log.e(getClass().getName(), "fail", e);
                            }
                        } else {
                            final Camera.Parameters cameraParameters = mCamera.getParameters();
                            mFlashMode = (mFlashMode + 1) % flashModes.size();
                            cameraParameters.setFlashMode(flashModes.get(mFlashMode));
                            mCamera.setParameters(cameraParameters);
                            ReceiptCaptureSettings.setFlashToggle(getContext(), mFlashMode);
                            mFlashToggle.setImageResource(R.drawable.ic_flash_on);
                        }
                    }
                });

                mFlashMode = ReceiptCaptureSettings.getFlashToggle(getContext());
                final String flashMode = flashModes.get(mFlashMode);
                cameraParameters.setFlashMode(flashMode);
                if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    mFlashToggle.setImageResource(R.drawable.ic_flash_on);
                } else {
                    mFlashToggle.setImageResource(R.drawable.ic_flash_off);
                }
            }
        }

        /**
         * Shows a toggle only when both torch and off are supported. It always starts at off,
         * which is index 1, and the choice is not saved.
         */
        private void initFlash(Camera.Parameters parameters){
            List<String> supportedFlashModes = parameters.getSupportedFlashModes();
            flashModes.clear();
            if (supportedFlashModes != null) {
                if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_TORCH);
                }
                if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    flashModes.add(Camera.Parameters.FLASH_MODE_OFF);
                }


                if (flashModes.size() == 2){
                    mFlashMode = 1;
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mFlashToggle.setImageResource(R.drawable.ic_flash_off);

                        mFlashToggle.setVisibility(View.VISIBLE);
                        mFlashToggle.setOnClickListener(new View.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onClick(View view) {
                                Camera.Parameters cameraParameters = mCamera.getParameters();
                                // Going from torch to off applies the new mode, then unlocks and
                                // reconnects the camera. Going from off to torch applies the mode
                                // and restarts the preview.
                                if (flashModes.get(mFlashMode).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                    mFlashMode = (mFlashMode + 1) % flashModes.size();
                                    cameraParameters.setFlashMode(flashModes.get(mFlashMode));
                                    mCamera.setParameters(cameraParameters);
                                    mFlashToggle.setImageResource(R.drawable.ic_flash_off);
                                    mCamera.unlock();
                                    try {
                                        mCamera.reconnect();
                                    } catch (IOException e) {
                                        Utils.Log.e(getClass().getName(), "Failed to reconnect camera", e);
                                    }
                                } else {
                                    mFlashMode = (mFlashMode + 1) % flashModes.size();
                                    cameraParameters.setFlashMode(flashModes.get(mFlashMode));
                                    mCamera.setParameters(cameraParameters);
                                    mCamera.startPreview();
                                    mFlashToggle.setImageResource(R.drawable.ic_flash_on);
                                }
                            }
                        });
                }
            }
        }

        /**
         * Resetting mLastFocusTime means the first snap after a new surface uses auto-focus. The
         * orientation is set again in case the display rotated, and snapping is armed only after
         * the preview starts.
         */
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (mCamera != null) {
                try {
                    mLastFocusTime = 0;
                    mCameraDisplayRotation = CameraUtils.setDisplayOrientation(getActivity(), CameraUtils.getBackCameraId(), mCamera);
                    ReceiptCaptureSettings.setDisplayRotation(getActivity(), mCameraDisplayRotation);
                    // The Surface has been created, now tell the camera where to draw the preview.
                    mCamera.setPreviewDisplay(surfaceHolder);
                    mCamera.startPreview();
                    mIsSnapReady.set(true);
                } catch (IOException e) {
                    // An IOException from setPreviewDisplay leaves snapping disarmed and shows the
                    // try-again toast.
                    Toast.makeText(getContext(), Utils.Strings.getTranslatedText(LMS_TRY_AGAIN, null), Toast.LENGTH_SHORT).show();
                    Utils.Log.e(getClass().getName(), "fail", e);
                }
            }
        }

        /**
         * Releases the camera and nulls mCamera, so onResume knows to reopen it. Snapping is
         * disarmed until a new surface starts the preview.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }

            mIsSnapReady.set(false);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        /**
         * Maps the tap from view pixels to the camera's -1000..1000 area space. On a 1080 px wide
         * view, x = 270 gives 270*2000/1080 - 1000 = -500. The centre is clamped to ±800, so the
         * 400x400 square with weight 1000 stays inside the range.
         */
        private void setFocusArea(MotionEvent event) {
            if (mIsFocusAreaSupported && mCamera != null) {
                x = event.getX();
                y = event.getY();
                int focusX = (int) (x * 2000 / getWidth() - 1000);
                int focusY = (int) (y * 2000 / getHeight() - 1000);
                focusX = Math.min(Math.max(focusX, -800), +800);
                focusY = Math.min(Math.max(focusY, -800), +800);
                final ArrayList<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(new Rect(focusX - 200, focusY - 200, focusX + 200, focusY + 200), 1000));
                // Any running focus is cancelled before the new area is applied.
                mCamera.cancelAutoFocus();
                final Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFocusAreas(focusAreas);
                mCamera.setParameters(parameters);
            }
        }

        /**
         * Only ACTION_DOWN triggers focus. A tap within FOCUS_THROTTLE of the previous focus is
         * still consumed but does nothing; for example, a second tap 2000 ms later is ignored.
         * Each accepted tap sets mLastFocusTime, so the next snap skips its own auto-focus.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && mCamera != null) {
                long now = System.currentTimeMillis();
                if (now - mLastFocusTime > FOCUS_THROTTLE) {
                    setFocusArea(event);
                    mCamera.autoFocus(null);
                    mLastFocusTime = now;
                }
                return true;
            }
            return super.onTouchEvent(event);
        }

    }
}
