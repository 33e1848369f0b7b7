/*
 * Converts dp and sp values to pixels and sets alpha, background, translation and layer type on
 * views. Each setter checks a DeviceSettings version test first, then calls the newer View method
 * or an older fallback.
 */
package com.zalnovio.app.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.zalnovio.app.DeviceSettings;

public class ViewUtils  {

	/**
	 * The float from applyDimension is truncated by the int cast, so 1 dp at density 1.5 gives 1
	 * px, not 2.
	 */
	public static int dpToPx(Context context, int dp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, displayMetrics);
	}


	public static int spToPx(Context context, int sp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,sp, displayMetrics);
	}

	@TargetApi(11)
	public static void setAlpha(View view, float alphaValue)
	{
		// When the check fails nothing happens, and the view keeps its current alpha.
		if(DeviceSettings.isSdkGreaterThanHoneyComb())
			view.setAlpha(alphaValue);
	}

	@SuppressLint(value = "NewApi")
	public static void dashedPathEffectBugWorkAround(View view)
	{
		if(DeviceSettings.isSdkGreaterThanHoneyComb())
		{
			// A software layer makes this view draw without hardware acceleration.
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}

	}
	
	@TargetApi(16)
	public static void setBackground(View view, Drawable background){
		if(DeviceSettings.isSdkGreaterThanJellyBean())
			view.setBackground(background);
		else
			view.setBackgroundDrawable(background);
	}

	@SuppressLint(value = "NewApi")
	public static void setTranslationY(View view, int value){
		// The fallback offsetTopAndBottom moves the bounds relative to their current place, so
		// repeated calls add up instead of setting one position.
		if(DeviceSettings.isSdkGreaterThanHoneyComb())
			view.setTranslationY(value);
		else
			view.offsetTopAndBottom(value);
	
	}
	
}
