package com.zalnovio.app.views;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.zalnovio.app.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
	
	private OnDateSetListener mListener;
	private int mYear;
	private int mMonth;
	private int mDay;
	private long mMaxDate = NOT_SPECIFIED;
    private long mMinDate = NOT_SPECIFIED;
    /**
     * -1 marks a value not given; the same sentinel is used for year, month and day.
     */
    public static final int NOT_SPECIFIED = -1;

	/**
	 * The month is zero-based, as DatePickerDialog expects.
	 */
	public DatePickerFragment(OnDateSetListener listener,int year, int month,int day) {
		mListener = listener;
		mYear = year;
		mMonth = month;
		mDay = day;
	}

	public DatePickerFragment(OnDateSetListener listener) {
		this(listener, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		// Any field left at NOT_SPECIFIED falls back to today's value, one field at a time.
		mYear = mYear == NOT_SPECIFIED ? c.get(Calendar.YEAR) : mYear;
		mMonth = mMonth == NOT_SPECIFIED ? c.get(Calendar.MONTH) : mMonth;
		mDay = mDay == NOT_SPECIFIED ? c.get(Calendar.DAY_OF_MONTH) : mDay;
		
		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.date_picker_style, mListener,mYear,mMonth,mDay);
		DatePicker datePicker = datePickerDialog.getDatePicker();
		// The maximum date is applied only when one was set; it is in milliseconds since the
		// epoch, as DatePicker expects.
		if (mMaxDate > NOT_SPECIFIED) {
			datePicker.setMaxDate(mMaxDate);
		}
		return datePickerDialog;
	}

	public void setMaxDate(long maxDate) {
		mMaxDate = maxDate;
	}
	
	public long getMaxDate() {
		return mMaxDate;
	}

}
