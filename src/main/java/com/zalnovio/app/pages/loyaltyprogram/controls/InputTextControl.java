/*
 * Builds a one-line EditText inside this vertical layout and checks its value. The owning screen
 * sets the subtype, the mandatory flag and the caption, then calls createControl. Until that call
 * there is no EditText, so getSelectedText returns "" and isValid can only report a missing
 * mandatory value. Each edit is passed as the full text to the optional OnTextEditListener, and
 * isValid can put its error message on the field itself.
 */
package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Single-line text field; the caption is its hint.
 */
public class InputTextControl extends BaseControl {

	private static final String LMS_INVALID_NUMBER_ERROR = "{$LoyaltyProgramInvalidNumber}";

	public interface OnTextEditListener {
		void afterTextChanged(String text);
	}

	/**
	 * Null until createControl runs; setCaption, isValid and getSelectedText all check for that.
	 */
	private EditText mEditText;
	private OnTextEditListener mOnTextEditListener;

	public InputTextControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCaption(String caption) {
		// The caption is stored as well as applied, so a caption set before createControl still
		// becomes the hint there.
		mCaption = caption;
		if (mEditText != null) {
			mEditText.setHint(caption);
		}
	}

	@Override
	public void createControl(LayoutInflater inflater, boolean rtl) {
		// Clearing first lets createControl run again without stacking a second field; the old
		// EditText and its watcher are dropped.
		removeAllViews();
		setOrientation(VERTICAL);

		mEditText = new EditText(getContext());
		mEditText.setSingleLine(true);
		mEditText.setHint(mCaption);
		mEditText.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);

		// Calling equals on the constant rather than on mSubType means a null subtype falls
		// through to the plain text keyboard.
		if (SubType.NUMBER_DECIMAL.equals(mSubType)) {
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mOnTextEditListener != null) {
					mOnTextEditListener.afterTextChanged(s.toString());
				}
			}
		});

		addView(mEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean isValid(boolean showError) {
		String text = getSelectedText();
		String error = null;

		// An empty field that is not mandatory is valid, and the number check only runs on
		// non-empty text.
		if (text.length() == 0) {
			if (mMandatory) {
				error = getTranslatedText(LMS_REQUIRED_ERROR);
			}
		} else if (SubType.NUMBER_DECIMAL.equals(mSubType) && !isDecimalNumber(text)) {
			error = getTranslatedText(LMS_INVALID_NUMBER_ERROR);
		}

		if (showError && mEditText != null) {
			// With error null this clears any message left by an earlier failed check.
			mEditText.setError(error);
		}

		return error == null;
	}

	public void setOnTextEditListener(OnTextEditListener listener) {
		mOnTextEditListener = listener;
	}

	/**
	 * The entered text without surrounding spaces; empty before createControl.
	 */
	public String getSelectedText() {
		if (mEditText == null) {
			return "";
		}
		return mEditText.getText().toString().trim();
	}

	public EditText getEditText() {
		return mEditText;
	}

	/**
	 * Accepts whatever Double.parseDouble parses, such as "3." or "-0.5"; "1,5" throws and is
	 * rejected.
	 */
	private boolean isDecimalNumber(String text) {
		if (".".equals(text)) {
			return false;
		}
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
