package com.zalnovio.app.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.layout.LayoutApplier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A vertical layout holding the displayed month name, a horizontal list of days starting at the first day of the
 * current month, and the selected date.
 */
public class CalendarView extends LinearLayout {

	private TextView mSelectedMonthTextView;
	private TextView mSelectedDateTextView;
	private int mDay;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private MyDaysAdapter mAdapter;
	private Calendar mMonthCalendar;
	private CalendarViewListener mListener;
	private int selectedItem;
	private boolean shouldEnterNextMonth;
	private boolean shouldEnterPreviousMonth;
	private boolean mIsRtl;

	/**
	 * A listener that will notify on a date change when the user picks a day.
	 */
	public interface CalendarViewListener {

		/**
		 * @param time
		 *            (format: 2014-07-29)
		 */
		public void onTimeChanged(String time);
	}


	/**
	 * An adapter class for the calendar view.
	 */
	private class MyDaysAdapter extends RecyclerView.Adapter<MyDaysAdapter.ViewHolder> {
		/**
		 * Each entry is a Date.toString() value built by buildDaysNumbers, and its format must
		 * match the parse pattern in onBindViewHolder.
		 */
		private ArrayList<String> mDaysNumbersArray;

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public class ViewHolder extends RecyclerView.ViewHolder {
			// each data item is just a string in this case
			public TextView mDayNumber;
			public TextView mDayName;
			public LinearLayout mDateLayout;

			public ViewHolder(View vwDaysLayout) {
				super(vwDaysLayout);
				mDayName = (TextView) vwDaysLayout.findViewById(R.id.day_name);
				mDayNumber = (TextView) vwDaysLayout.findViewById(R.id.day_number);
				mDateLayout =  (LinearLayout) vwDaysLayout.findViewById(R.id.date_layout);
			}
		}


		// Provide a suitable constructor (depends on the kind of dataset)
		public MyDaysAdapter(ArrayList<String> daysNumbers) {
			mDaysNumbersArray = daysNumbers;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public MyDaysAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View vwDaysLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_view_list_item, parent, false);
			return new ViewHolder(vwDaysLayout);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(MyDaysAdapter.ViewHolder holder, final int position) {

			final Calendar tempCalendar = Calendar.getInstance();
			// This pattern mirrors Date.toString(), which writes English names in any locale. If
			// parsing fails, the calendar keeps the current time and the cell shows today's day number.
			SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
			String findDateAs = mDaysNumbersArray.get(position);
			try {
				tempCalendar.setTime(sdf.parse(findDateAs));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.mDayNumber.setText(String.valueOf(tempCalendar.get(Calendar.DAY_OF_MONTH))); // setting the day number.
			holder.mDayNumber.setTag("clr_contTypeA_txt");

			// selectedItem is an index into the whole list, not a day of the month, so only that
			// one cell gets the highlighted tag.
			if(position == selectedItem)
				holder.mDayNumber.setTag("clr_contTypeA_actBtn_hdlTxt clr_contTypeA_contentSession_bg shape_circle");

			String dayName = Utils.DateTime.dateToDayName(tempCalendar, null);
			// Only the first letter of the day name is shown, so dateToDayName must return a
			// non-empty string.
			holder.mDayName.setText(dayName.substring(0, 1)); // setting the name of the day.
			// The click listener keeps this cell's own date, because tempCalendar is created anew
			// for each bind.
			/**
			 * Setting a click listener to update the selected day.
			 */
			holder.mDayNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedItem = position;
					mDay = tempCalendar.get(Calendar.DAY_OF_MONTH);
					// Rebinding every cell moves the highlight tag to the newly selected position.
					notifyDataSetChanged();
					if (mListener != null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						mListener.onTimeChanged(sdf.format(tempCalendar.getTime()));

						// The text under the list is updated only when a listener is set, just
						// like the callback above.
						mSelectedDateTextView.setText(Utils.DateTime.fullDateToString(tempCalendar, null, mIsRtl));
					}

				}
			});
			LayoutApplier.getInstance().applyColors(holder.mDateLayout);

		}


		// Return the size of your dataset (invoked by the layout manager)
		@Override
		public int getItemCount() {
			return mDaysNumbersArray.size();
		}
	}

	/**
	 * Nothing is built here; the child views are created only once setCalendarViewListener is
	 * called.
	 */
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		shouldEnterNextMonth = true;
		shouldEnterPreviousMonth = true;
		mIsRtl = Injector.getInstance().inject(IAppData.class).isRtl();
	}

	private void initiateCalendarView() {

		mSelectedMonthTextView = new TextView(getContext());
		LinearLayout.LayoutParams llpMonth = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		llpMonth.setMargins(0, 16, 0, 0);
		llpMonth.gravity = Gravity.CENTER_HORIZONTAL;


		LinearLayout.LayoutParams llpDate = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		llpDate.setMargins(0, 0, 0, 16);
		llpDate.gravity = Gravity.CENTER_HORIZONTAL;


		mSelectedMonthTextView.setLayoutParams(llpMonth);
		mSelectedMonthTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		mSelectedMonthTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mSelectedMonthTextView.setTag("clr_contTypeA_lnkTxt");


		mSelectedDateTextView = new TextView(getContext());
		mSelectedDateTextView.setLayoutParams(llpDate);
		mSelectedDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mSelectedDateTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		mSelectedDateTextView.setTag("clr_contTypeA_txt");


		mMonthCalendar = Calendar.getInstance();
		mDay = mMonthCalendar.get(Calendar.DAY_OF_MONTH);
		// The list starts at day 1 of the current month, so today sits at index day minus one. For
		// example, the 15th is index 14.
		selectedItem = (mDay-1);

		mRecyclerView = new RecyclerView(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Utils.UI.convertDpToPx(56));
		params.setMargins(0, 23, 0, 21);
		mRecyclerView.setLayoutParams(params);
		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(getContext());
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Try scrolling the RecyclerView to a specific position
		mLayoutManager.scrollToPositionWithOffset(mDay, Utils.UI.convertDpToPx(195));

		// The initial date is reported in the same yyyy-MM-dd form that clicks use.
		if (mListener != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			mListener.onTimeChanged(sdf.format(mMonthCalendar.getTime()));
			mSelectedDateTextView.setText(Utils.DateTime.fullDateToString(mMonthCalendar, null, mIsRtl));
		}


		/**
		 * Setting a scroll listener to handle the automatic update of the month's name what's added to recycler view.
		 */
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// checking if the last item is "3" and it's scrolled to next, we will add +1 month
				int lastItemPosition = mLayoutManager.findLastVisibleItemPosition();
				LinearLayout lastDayLayout = (LinearLayout) mLayoutManager.findViewByPosition(lastItemPosition);
				int lastItem = Integer.valueOf(String.valueOf(((TextView)lastDayLayout.findViewById(R.id.day_number)).getText()));
				// Every month has a day 3 but no month has 33, so a 3 at the end while scrolling
				// forward means the next month has begun. The flag makes the month advance once
				// per crossing instead of on every scroll event.
				if((dx>0) & (lastItem == 3)) {
					if(shouldEnterNextMonth) {
						mMonthCalendar.add(Calendar.MONTH, 1);
						mSelectedMonthTextView.setText(Utils.DateTime.dateToMonthYear(mMonthCalendar, null));
						shouldEnterNextMonth = false;
					}
				}
				else {
					shouldEnterNextMonth = true;
				}

				// checking if the first item is "22" and it's scrolled to the left, we will add -1 month
				int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();
				LinearLayout firstDayLayout = (LinearLayout) mLayoutManager.findViewByPosition(firstItemPosition);
				int firstItem = Integer.valueOf(String.valueOf(((TextView)firstDayLayout.findViewById(R.id.day_number)).getText()));
				// Every month has a 22nd, so a 22 at the start while scrolling back marks the
				// previous month. It moves back once, and the flag resets once the condition no
				// longer holds.
				if((dx<0) & (firstItem == 22)) {
					if(shouldEnterPreviousMonth) {
						mMonthCalendar.add(Calendar.MONTH, -1);
						mSelectedMonthTextView.setText(Utils.DateTime.dateToMonthYear(mMonthCalendar, null));
						shouldEnterPreviousMonth = false;
					}
				}
				else {
					shouldEnterPreviousMonth = true;
				}
			}
		});


		// Add the UI componants to the calendar view.
		invalidateCalendar();
		addView(mSelectedMonthTextView);
		addView(mRecyclerView);
		mSelectedDateTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(mSelectedDateTextView);
		setTag("clr_contTypeA_bg");

		LayoutApplier.getInstance().applyColors(this);
	}

	/**
	 * Refresh the calendar display of days, and current displayed month name to change with changing of the current displayed month.
	 */
	private void invalidateCalendar() {
		mSelectedMonthTextView.setText(Utils.DateTime.dateToMonthYear(mMonthCalendar, null));
		mAdapter = new MyDaysAdapter(buildDaysNumbers());
		mRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * Build an array list of the dates of six months, starting at the first day of the currently displayed month.
	 * 
	 * @return An arraylist of the dates as strings.
	 */
	private ArrayList<String> buildDaysNumbers() {
		// get the first day of the month
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.setTime(mMonthCalendar.getTime());
		tempCalendar.set(Calendar.DATE, 1);

		// getting the max number of days in the month.
		int daysInMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		// returning an array list of the dates.
		ArrayList<String> allDays = new ArrayList<String>();
		// Six consecutive months are listed. After each month, the calendar is already on the next
		// month's first day, so its length is read again.
		for (int i = 0; i < 6; ++i) {
			for (int j = 0; j < daysInMonth; ++j) {
				// Entries are stored as Date.toString() so onBindViewHolder can parse them back.
				allDays.add(tempCalendar.getTime().toString());
				tempCalendar.add(Calendar.DATE, 1);
			}
			daysInMonth = tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		return allDays;
	}

	/**
	 * This method sets the listener that's going to notify on a date change.
	 *
	 * @param listener
	 *            A CalendarViewListener.
	 */
	public void setCalendarViewListener(CalendarViewListener listener) {
		// Each call rebuilds the view, replacing the children of the previous call.
		mListener = listener;
		removeAllViews();
		initiateCalendarView();
	}
}
