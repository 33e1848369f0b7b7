package com.zalnovio.app.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Applies the app's theme (res/raw/theme.json: {"default": {"clr_token": "#AARRGGBB", ...}}) to
 * views through their String tags. A tag holds space separated tokens: "…_txt"/"…Txt" tokens set
 * a TextView's text colour, "…_bg"/"…Bg" tokens the background colour, "…Icn" tokens tint an
 * ImageView, and "shape_circle" makes the background an oval in the background colour.
 */
public class LayoutApplier {
	private static final String TAG = "LayoutApplier";
	private static final String DEFAULT_THEME = "default";
	private static final String SHAPE_CIRCLE = "shape_circle";

	private static final LayoutApplier sInstance = new LayoutApplier();

	/**
	 * Loaded on first use and then kept; stays null while no context is available, so loading is
	 * tried again later.
	 */
	private JSONObject mThemes;
	// Backgrounds this class set, so a view re-tagged without a background token loses them.
	private final Map<View, Drawable> mAppliedBackgrounds = new WeakHashMap<View, Drawable>();

	private LayoutApplier() {
	}

	public static LayoutApplier getInstance() {
		return sInstance;
	}

	/**
	 * Applies the tags of the view and of all its descendants.
	 */
	public void applyColors(View root) {
		if (root == null)
			return;
		Object tag = root.getTag();
		// A view whose tag is not a String is skipped, but its children are still walked.
		if (tag instanceof String)
			applyTag(root, (String) tag);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
				applyColors(group.getChildAt(i));
		}
	}

	/**
	 * The colour of the token in the theme (the default theme when there is no such theme), or
	 * Color.BLACK for an unknown token.
	 */
	public int getColorForTag(String tag, String theme) {
		Integer color = findColor(tag, theme);
		return color != null ? color : Color.BLACK;
	}

	private void applyTag(View view, String tag) {
		// Trimmed first so leading spaces give no empty first token; e.g. " clr_bg  shape_circle"
		// gives [clr_bg, shape_circle].
		String[] tokens = tag.trim().split("\\s+");
		Integer backgroundColor = null;
		boolean circle = false;
		for (String token : tokens) {
			if (token.equals(SHAPE_CIRCLE)) {
				circle = true;
				continue;
			}
			// Tags always use the default theme; unknown tokens and unparsable colours are
			// ignored.
			Integer color = findColor(token, DEFAULT_THEME);
			if (color == null)
				continue;
			// With several tokens of one kind, the last one wins.
			if (token.endsWith("_txt") || token.endsWith("Txt")) {
				if (view instanceof TextView)
					((TextView) view).setTextColor(color);
			} else if (token.endsWith("_bg") || token.endsWith("Bg")) {
				backgroundColor = color;
			} else if (token.endsWith("Icn")) {
				if (view instanceof ImageView)
					((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}

		// The oval takes the tag's background colour, else the view's current plain colour, else
		// transparent.
		if (circle) {
			if (backgroundColor == null && view.getBackground() instanceof ColorDrawable)
				backgroundColor = ((ColorDrawable) view.getBackground()).getColor();
			GradientDrawable oval = new GradientDrawable();
			oval.setShape(GradientDrawable.OVAL);
			oval.setColor(backgroundColor != null ? backgroundColor : Color.TRANSPARENT);
			setBackground(view, oval);
		} else if (backgroundColor != null) {
			// Only a shape this class did not set is recoloured in place; mutate keeps the change
			// off other views sharing the drawable.
			if (view.getBackground() instanceof GradientDrawable && !mAppliedBackgrounds.containsKey(view)) {
				// A shape from the layout keeps its form and takes the colour.
				((GradientDrawable) view.getBackground().mutate()).setColor(backgroundColor);
			} else {
				setBackground(view, new ColorDrawable(backgroundColor));
			}
		} else {
			// No background token: a background this class set is removed, but only while the view
			// still shows it.
			Drawable applied = mAppliedBackgrounds.remove(view);
			if (applied != null && view.getBackground() == applied)
				view.setBackgroundDrawable(null);
		}
	}

	@SuppressWarnings("deprecation")
	private void setBackground(View view, Drawable background) {
		view.setBackgroundDrawable(background);
		// Tracked so a later pass can tell its own backgrounds from the layout's.
		mAppliedBackgrounds.put(view, background);
	}

	private Integer findColor(String token, String theme) {
		JSONObject themes = getThemes();
		if (themes == null || token == null)
			return null;
		// An unknown or null theme falls back to the default theme.
		JSONObject colors = theme != null ? themes.optJSONObject(theme) : null;
		if (colors == null)
			colors = themes.optJSONObject(DEFAULT_THEME);
		// isNull also covers a token the theme lacks.
		if (colors == null || colors.isNull(token))
			return null;
		try {
			return Color.parseColor(colors.optString(token));
		} catch (IllegalArgumentException e) {
			Utils.Log.e(TAG, "Bad colour for " + token, e);
			return null;
		}
	}

	/**
	 * synchronized so concurrent first calls read the file once.
	 */
	private synchronized JSONObject getThemes() {
		if (mThemes == null) {
			Context context = PreferencesWrapper.getContext();
			if (context == null)
				return null;
			// If this yields null, the next call tries again.
			mThemes = Utils.FileManager.readRawJson(context, R.raw.theme);
		}
		return mThemes;
	}
}
