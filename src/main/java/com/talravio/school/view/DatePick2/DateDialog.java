/*
 * Builds a dialog with year, month and day wheels in a row above a confirm button, and reports the
 * chosen date as strings. Years run from 1950 to the current year, while months and days wrap
 * round. Whenever the year or month wheel changes, updateDays swaps in a day adapter sized to that
 * month, and WheelView.setViewAdapter pulls the current day back into range. Wheel indexes are
 * offsets: the year is index + 1950, the month index + 1 and the day index + 1.
 */
package com.talravio.school.view.DatePick2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talravio.school.R;
import com.talravio.school.view.DatePick.adapters.NumericWheelAdapter;
import com.talravio.school.view.DatePick.widget.OnWheelChangedListener;
import com.talravio.school.view.DatePick.widget.WheelView;

import java.util.Calendar;

/**
 * @Title: DateDialog
 * @Description: 年、月、日三个滚轮的日期选择对话框，点确定回调所选日期
 */
public class DateDialog extends Dialog {

	private static final int MIN_YEAR = 1950;

	private final WheelView yearWheel;
	private final WheelView monthWheel;
	private final WheelView dayWheel;
	private OnDateSetListener onDateSetListener;

	public DateDialog(Context context) {
		super(context);
		yearWheel = new WheelView(context);
		monthWheel = new WheelView(context);
		dayWheel = new WheelView(context);
		NumericWheelAdapter years = new NumericWheelAdapter(context, MIN_YEAR, Calendar.getInstance().get(Calendar.YEAR));
		years.setLabel(" 年");
		yearWheel.setViewAdapter(years);
		NumericWheelAdapter months = new NumericWheelAdapter(context, 1, 12, "%02d");
		months.setLabel(" 月");
		monthWheel.setViewAdapter(months);
		monthWheel.setCyclic(true);
		dayWheel.setCyclic(true);
		updateDays();
		// The day range follows the chosen year and month.
		OnWheelChangedListener dayUpdater = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		yearWheel.addChangingListener(dayUpdater);
		monthWheel.addChangingListener(dayUpdater);

		LinearLayout wheels = new LinearLayout(context);
		for (WheelView wheel : new WheelView[]{yearWheel, monthWheel, dayWheel}) {
			wheel.setVisibleItems(5);
			wheels.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		Button okButton = new Button(context);
		okButton.setText(R.string.public_confirm);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDateSetListener != null) {
					// Values are not zero padded, so month index 4 is sent as "5".
					onDateSetListener.onClick(String.valueOf(yearWheel.getCurrentItem() + MIN_YEAR),
							String.valueOf(monthWheel.getCurrentItem() + 1), String.valueOf(dayWheel.getCurrentItem() + 1));
				}
				dismiss();
			}
		});
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(wheels);
		content.addView(okButton);
		setContentView(content);
	}

	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// clear() drops the current time fields so only this date counts. Calendar months count
		// from 0, like the month wheel's index, so month index 1 with year index 50 is February
		// 2000, for which getActualMaximum gives 29 days.
		calendar.set(yearWheel.getCurrentItem() + MIN_YEAR, monthWheel.getCurrentItem(), 1);
		NumericWheelAdapter days = new NumericWheelAdapter(getContext(), 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), "%02d");
		days.setLabel(" 日");
		dayWheel.setViewAdapter(days);
	}

	/**
	 * @param month 1 to 12
	 */
	public void setDate(int year, int month, int day) {
		// Year and month are set first so the day range already fits the month when the day is
		// set. On the cyclic day wheel an out-of-range day wraps (day 31 in a 30-day month becomes
		// day 1), while an out-of-range year is ignored.
		yearWheel.setCurrentItem(year - MIN_YEAR);
		monthWheel.setCurrentItem(month - 1);
		dayWheel.setCurrentItem(day - 1);
	}

	public void setOnDateSetListener(OnDateSetListener onDateSetListener) {
		this.onDateSetListener = onDateSetListener;
	}

	public interface OnDateSetListener {
		void onClick(String year, String monthOfYear, String dayOfMonth);
	}
}
