package com.zalnovio.app.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Camera helpers for the receipt capture screen (old android.hardware.Camera API).
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

	/**
	 * Id of the first back-facing camera; 0 (the first camera) when none faces back.
	 */
	public static int getBackCameraId() {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int numberOfCameras = Camera.getNumberOfCameras();
		// One CameraInfo is reused; getCameraInfo refills it for each id.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		// Also 0 when the device reports no cameras.
		return 0;
	}

	/**
	 * Turns the preview to match the display, applies it to the camera and returns the degrees
	 * (0, 90, 180 or 270). For example, a back camera mounted at 90 on a display in its natural
	 * rotation gives 90.
	 */
	public static int setDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		// Stays 0 for a rotation that is none of the four constants.
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// For example a front camera at 270 on a display at 0 gives 270, mirrored to 90.
			result = (info.orientation + degrees) % 360;
			// compensate the mirror
			result = (360 - result) % 360;
		} else {
			// The +360 keeps the value non-negative, since Java's % keeps the sign of the left
			// side: a back camera at 90 on a display at 270 gives -180 without it and 180 with it.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
		return result;
	}

	public static boolean isFocusAreaSupported(Camera.Parameters parameters) {
		// A camera with no focus areas reports 0.
		return parameters.getMaxNumFocusAreas() > 0;
	}
}
