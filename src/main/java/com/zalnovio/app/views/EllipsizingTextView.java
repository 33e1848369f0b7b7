package com.zalnovio.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that ends overflowing text with an ellipsis; it keeps to a single line unless its
 * layout sets android:maxLines, android:lines or android:singleLine.
 */
public class EllipsizingTextView extends TextView {
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

	public EllipsizingTextView(Context context) {
		super(context);
		init(null);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// Only attributes written on the view's XML tag count, and any value counts, so
		// singleLine="false" also leaves the line count alone.
		boolean linesGiven = attrs != null
				&& (attrs.getAttributeValue(ANDROID_NAMESPACE, "maxLines") != null
				|| attrs.getAttributeValue(ANDROID_NAMESPACE, "lines") != null
				|| attrs.getAttributeValue(ANDROID_NAMESPACE, "singleLine") != null);
		// A view built in code has no attributes and is always single-line.
		if (!linesGiven)
			setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
