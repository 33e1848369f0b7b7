package com.zalnovio.app.pages.loyaltyprogram.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.views.DatePickerFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Shows the picked date (or the default selection text until one is picked); tapping the text
 * opens a DatePickerFragment limited to the max date.
 */
public class DateControl extends BaseControl {

	private static final String DATE_PICKER_TAG = "DateControlDatePicker";

	private String mDefaultSelectionText;
	private long mMaxDate = DatePickerFragment.NOT_SPECIFIED;
	private Calendar mSelectedDate;
	private TextView mDateTextView;

	public DateControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCaption(String caption) {
		mCaption = caption;
		updateText();
	}

	@Override
	public void createControl(LayoutInflater inflater, boolean rtl) {
		removeAllViews();
		setOrientation(VERTICAL);

		mDateTextView = new TextView(getContext());
		mDateTextView.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
		int padding = Utils.UI.convertDpToPx(8);
		mDateTextView.setPadding(padding, padding, padding, padding);
		// The screen sets its own click listener on this control, so the picker opens from the
		// inner text; the control's listener is then told about the click as well.
		mDateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDatePicker();
				DateControl.this.performClick();
			}
		});
		addView(mDateTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		updateText();
	}

	@Override
	public boolean isValid(boolean showError) {
		boolean valid = !mMandatory || mSelectedDate != null;

		if (showError && mDateTextView != null) {
			String error = null;
			if (!valid) {
				error = getTranslatedText(LMS_REQUIRED_ERROR);
			}
			mDateTextView.setError(error);
		}

		return valid;
	}

	public void setDefaultSelectionText(String text) {
		mDefaultSelectionText = text;
		updateText();
	}

	/**
	 * @param maxDate the latest date that can be picked, in milliseconds since the epoch
	 */
	public void setMaxDate(long maxDate) {
		mMaxDate = maxDate;
	}

	/**
	 * @return the picked date in the given SimpleDateFormat pattern, or null when none was picked
	 */
	public String getSelectedDateFormatted(String pattern) {
		if (mSelectedDate == null) {
			return null;
		}
		return new SimpleDateFormat(pattern, Locale.US).format(mSelectedDate.getTime());
	}

	private void openDatePicker() {
		FragmentActivity activity = findActivity(getContext());
		if (activity == null) {
			return;
		}

		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				mSelectedDate = new GregorianCalendar(year, month, dayOfMonth);
				updateText();
			}
		};

		DatePickerFragment datePickerFragment;
		if (mSelectedDate != null) {
			datePickerFragment = new DatePickerFragment(listener, mSelectedDate.get(Calendar.YEAR),
					mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DAY_OF_MONTH));
		} else {
			datePickerFragment = new DatePickerFragment(listener);
		}
		datePickerFragment.setMaxDate(mMaxDate);
		datePickerFragment.show(activity.getSupportFragmentManager(), DATE_PICKER_TAG);
	}

	private void updateText() {
		if (mDateTextView == null) {
			return;
		}

		if (mSelectedDate != null) {
			mDateTextView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mSelectedDate.getTime()));
			mDateTextView.setError(null);
		} else if (mDefaultSelectionText != null) {
			mDateTextView.setText(mDefaultSelectionText);
		} else {
			mDateTextView.setText(mCaption);
		}
	}

	private static FragmentActivity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof FragmentActivity) {
				return (FragmentActivity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
