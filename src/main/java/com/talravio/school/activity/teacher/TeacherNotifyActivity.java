/*
 * Hosts two tabs, a school notice fragment and a student sign fragment, under a shared date header
 * that the user changes through a calendar dialog or a bottom wheel dialog. A picked date is
 * stored in timeStr, shown in mDateTv, and pushed to both fragments through refreshFragments. A
 * launch or new intent carrying a push type switches to the matching tab on today's date. initData
 * reads the push extras first, then initWidget builds the date and fragments and only then handles
 * any pending push, guarded by the initialized flag.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.Logger;
import com.talravio.school.entity.AwardEntity;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.view.DatePick.adapters.NumericWheelAdapter;
import com.talravio.school.view.DatePick.widget.OnWheelChangedListener;
import com.talravio.school.view.DatePick.widget.WheelView;
import com.talravio.school.view.DatePick2.DateDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TeacherNotifyActivity extends BaseActivity{
	@ViewInject(id = R.id.teacher_notify_back, click = true)
	private ImageView mBackIv;
	
	@ViewInject(id = R.id.teacher_notify_school_ll, click = true)
	private LinearLayout mSchoolLL;
	@ViewInject(id = R.id.teacher_notify_school_tv)
	private TextView mSchoolTv;
	@ViewInject(id = R.id.teacher_notify_school_sub_img)
	private ImageView mSchoolSubImg;
	
	@ViewInject(id = R.id.teacher_notify_students_sign_ll, click = true)
	private LinearLayout mStudentsSignLL;
	@ViewInject(id = R.id.teacher_notify_students_sign_tv)
	private TextView mStudentsSignTv;
	@ViewInject(id = R.id.teacher_notify_sudents_sign_sub_img)
	private ImageView mStudentsSignSubImg;

	@ViewInject(id = R.id.teacher_notify_date_ll, click = true)
	private LinearLayout mDateLL;
	@ViewInject(id = R.id.teacher_notify_date_tv)
	private TextView mDateTv;
	@ViewInject(id = R.id.teacher_notify_date_iv, click = true)
	private ImageView mDateIv;

	/**
	 * Both fragments live in the same container and are hidden or shown rather than replaced;
	 * mCurrFragment is whichever one is currently visible.
	 */
	private TeacherNotifySchoolFragment mSchoolHomeFragment;
	private SignFragment mSignFragment;
	private Fragment mCurrFragment;

	private LoginBean mUserBean;
	//////////////// 日期选择器字段///////////
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	/**
	 * Date text of the form year年month月day日, passed to fragments and parsed back by
	 * DateUtil.parseChineseDate; initDate writes unpadded numbers (3月5日) while the wheel dialog
	 * writes padded ones (03月05日).
	 */
	private String timeStr;
	/**
	 * Wheel state for the dialog; year is stored as a real year, so wheel index 50 means 1950 + 50
	 * = 2000.
	 */
	int celectedYear = 0;
	int celectedMonth = 0;
	int celectedDay = 0;
	/**
	 * The sign fragment's arguments are only replaced before it is first shown; afterwards it
	 * receives dates through setDate.
	 */
	private boolean firstShow = true;
	private List<AwardEntity> awards = new ArrayList<AwardEntity>();
	/**
	 * Stays false until initWidget has created the fragments, so showPushContent can be called
	 * earlier without touching null fragments.
	 */
	private boolean initialized = false;
	/**
	 * True only after the user confirms a date; decides whether the school fragment gets timeStr
	 * or null.
	 */
	private boolean dateChosen = false;
	private JpushEntity mPushEntity;
	/**
	 * -1 means no push is pending; any other value is consumed once and then reset to -1.
	 */
	private int pushType = -1;

	@Override
	public void initLayout() {
		setContentView(R.layout.fragment_teacher_notify);
	}

	@Override
	public void initData() {
		mUserBean = (LoginBean) userInfo
				.getSerializable("APP_USER_KEY");
				// Only records the push extras here; acting on them needs the views and fragments
				// that initWidget creates later.
				loadPushIntent();

	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.errorTagged("TeacherNotifyActivity", "onNewIntent");
		// Without setIntent, getIntent in loadPushIntent would still return the intent that first
		// started the activity.
		setIntent(intent);
		loadPushIntent();
		// 有待处理的推送时切换到对应页面
		if (pushType != -1) {
			showPushContent();
			// Cleared so the same push is not applied again.
			pushType = -1;
		}
	}

	private void loadPushIntent() {
		// Missing extras give pushType -1 and a null mPushEntity.
		pushType = getIntent()
				.getIntExtra("intent.push.type", -1);
		mPushEntity = (JpushEntity) getIntent().getSerializableExtra(
				"intent.push.data");
	}
	@Override
	public void initWidget() {
		
		// Must run before initFragments so the bundle handed to both fragments already holds
		// today's timeStr.
		initDate();
		initViews();
		initFragments();

		// dateChosen is still false here, so the school fragment starts with a null query date.
		refreshFragments();

		// From here on showPushContent is allowed to switch tabs.
		initialized = true;
		// 有待处理的推送时切换到对应页面
		if (pushType != -1) {
			showPushContent();
			pushType = -1;
		}
		registOnClick();
	}

	private void registOnClick() {
		mBackIv.setOnClickListener(this);
		mSchoolLL.setOnClickListener(this);
		mStudentsSignLL.setOnClickListener(this);
		mDateLL.setOnClickListener(this);
		mDateIv.setOnClickListener(this);
	}

	private void refreshFragments() {
		// Both fragments are null until initFragments runs, so date picks before that are only
		// stored in timeStr.
		if(mSchoolHomeFragment!=null&&mSignFragment!=null){
			
		
		// The school fragment gets a date only after one is picked on the wheel dialog or the
		// calendar. Otherwise it gets null. The sign fragment always gets timeStr.
		if (dateChosen) {
			mSchoolHomeFragment.setQueryDate(timeStr);
		} else {
			mSchoolHomeFragment.setQueryDate(null);
		}
		mSignFragment.setDate(timeStr);
		}

	}

	/**
	 * Resets to today's date and clears dateChosen before switching tabs, so a push always opens
	 * both tabs on the current day. Before initWidget sets initialized, it returns early; pushType
	 * stays set for initWidget to act on.
	 */
	public void showPushContent() {
		// Every push discards a user-picked date and returns the header to today.
		dateChosen = false;
		initDate();
		if (!initialized) {
			return;
		}
		// Types 6 and 11 open the school tab, 7, 8 and 9 open the sign tab; any other type only
		// resets the date.
		switch (pushType) {
		case 6:
		case 11:
			mSchoolSubImg.setVisibility(View.VISIBLE);
			mStudentsSignSubImg.setVisibility(View.INVISIBLE);
			mSchoolTv.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
			mStudentsSignTv.setTextColor(ContextCompat.getColor(context, R.color.gray_4a));
			switchFragment(mSchoolHomeFragment, getSupportFragmentManager()
					.beginTransaction());
			if (mSchoolHomeFragment != null) {
				// null tells the school fragment no date was chosen, matching refreshFragments
				// while dateChosen is false.
				mSchoolHomeFragment.setQueryDate(null);
			}
			mSignFragment.setDate(timeStr);
			break;
		case 7:
		case 8:
		case 9:
			mSchoolSubImg.setVisibility(View.INVISIBLE);
			mStudentsSignSubImg.setVisibility(View.VISIBLE);
			mSchoolTv.setTextColor(ContextCompat.getColor(context, R.color.gray_4a));
			mStudentsSignTv.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
			// Same first-show handling as the sign tab click, so the fragment gets today's timeStr
			// before it is added.
			if (firstShow) {
				Bundle bundle = new Bundle();
				bundle.putString("timeStr", timeStr);
				mSignFragment.setArguments(bundle); // 这个方法为 fragment 传递参数

				
			}firstShow = false;

			switchFragment(mSignFragment, getSupportFragmentManager()
					.beginTransaction());
			if (mSignFragment != null) {
				mSignFragment.setDate(timeStr);
				// Passes the push type on so the sign fragment can pick its matching sub-view.
				mSignFragment.selectType(pushType);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void initViews() {

	}

	private void initDate() {
		Calendar calendar = Calendar.getInstance();

		int mSysYear = calendar.get(Calendar.YEAR);
		int mSysMonth = calendar.get(Calendar.MONTH) + 1;
		int mSysDay = calendar.get(Calendar.DAY_OF_MONTH);
		// No zero padding here, so month 3 day 5 becomes 3月5日.
		timeStr = mSysYear + "年"
				+ mSysMonth + "月"
				+ mSysDay + "日";
		// The header shows a locale formatted date from the numeric parts, not timeStr itself.
		mDateTv.setText(InputUtils.formatDisplayDate(context, mSysYear, mSysMonth,
				mSysDay));

	}

	private void initFragments() {
		mSchoolHomeFragment = new TeacherNotifySchoolFragment();
		mSignFragment = new SignFragment();
		// One bundle is shared by both fragments, so both start with the same timeStr.
		Bundle bundle = new Bundle();
		
		bundle.putString("timeStr", timeStr);
		mSchoolHomeFragment.setArguments(bundle); // 这个方法为 fragment 传递参数
		mSignFragment.setArguments(bundle); // 这个方法为 fragment 传递参数

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.teacher_notify_ll, mSchoolHomeFragment);
		// Only the school fragment is added at start; the sign fragment is added lazily by
		// switchFragment on first use.
		fragmentTransaction.commitAllowingStateLoss();
		mCurrFragment = mSchoolHomeFragment;
	}


	@Override
	public void widgetClick(View v) {
		switch (v.getId()) {
		// The calendar icon opens the bottom wheel dialog while the date row opens the DateDialog
		// calendar; both end in refreshFragments.
		case R.id.teacher_notify_date_iv:
			showDateDialog();
			break;
		case R.id.teacher_notify_date_ll:
			showDatePicker();
			break;
		case R.id.teacher_notify_back:
			finish();
			break;
		case R.id.teacher_notify_school_ll:
			mSchoolSubImg.setVisibility(View.VISIBLE);
			mStudentsSignSubImg.setVisibility(View.INVISIBLE);
			mSchoolTv.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
			mStudentsSignTv.setTextColor(ContextCompat.getColor(context, R.color.gray_4a));
			switchFragment(mSchoolHomeFragment, getSupportFragmentManager()
					.beginTransaction());
			break;
		case R.id.teacher_notify_students_sign_ll:
			mSchoolSubImg.setVisibility(View.INVISIBLE);
			mStudentsSignSubImg.setVisibility(View.VISIBLE);
			mSchoolTv.setTextColor(ContextCompat.getColor(context, R.color.gray_4a));
			mStudentsSignTv.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
			// After the first switch firstShow is false, so later clicks keep the arguments the
			// fragment already has.
			if (firstShow) {
				
					Bundle bundle = new Bundle();
					bundle.putString("timeStr", timeStr);
					mSignFragment.setArguments(bundle); // 这个方法为 fragment 传递参数
				
				
			}firstShow = false;
			switchFragment(mSignFragment, getSupportFragmentManager()
					.beginTransaction());
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when the target is already current; otherwise hides the current fragment and
	 * either adds the target on first use or shows it again, which keeps each fragment's state
	 * across tab switches.
	 */
	private void switchFragment(Fragment to, FragmentTransaction transaction) {
		if (mCurrFragment != to) {
			if (!to.isAdded()) { // 先判断是否被add过
				transaction.hide(mCurrFragment).add(R.id.teacher_notify_ll, to)
						.commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
			} else {
				transaction.hide(mCurrFragment).show(to)
						.commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
			}
			mCurrFragment = to;
		}
	}

	@Override
	protected void onMessageResult(String status, int action, String msg,
			Object data) {
	}

	// 显示日期选择对话框
	@SuppressWarnings("deprecation")
	private void showDatePicker() {
		DateDialog datePickerDialog = new DateDialog(context);
		Calendar c = Calendar.getInstance();
		int dateYear, dateMonth, dateDay;
		// The dialog opens on the date already in timeStr, falling back to today when it is null.
		if (timeStr != null) {
			dateYear = DateUtil.getYear(DateUtil.parseChineseDate(timeStr));
			dateMonth = DateUtil.getMonth(DateUtil.parseChineseDate(timeStr));
			dateDay = DateUtil.getDay(DateUtil.parseChineseDate(timeStr));
		} else {
			dateYear = c.get(Calendar.YEAR);
			dateMonth = c.get(Calendar.MONTH) + 1;
			dateDay = c.get(Calendar.DAY_OF_MONTH);
		}
		
		datePickerDialog.setCanceledOnTouchOutside(true);
		datePickerDialog.setDate(dateYear, dateMonth, dateDay);
		datePickerDialog.show();
		datePickerDialog
				.setOnDateSetListener(new DateDialog.OnDateSetListener() {
					@Override
					public void onClick(String year, String monthOfYear,
							String dayOfMonth) {
						// The listener's strings are joined as they come, so the format depends on
						// what DateDialog passes.
						timeStr = year + "年"
								+ monthOfYear + "月"
								+ dayOfMonth + "日";
						mDateTv.setText(InputUtils.formatDisplayDate(context, Integer
								.valueOf(year), Integer.valueOf(monthOfYear),
								Integer.valueOf(dayOfMonth)));
						// Any date from the calendar dialog is accepted; only the wheel dialog
						// rejects future dates.
						dateChosen = true;
						refreshFragments();
					}

				});
	}

	// 底部滚轮日期选择对话框
	private void showDateDialog() {

		final AlertDialog dialog = new AlertDialog.Builder(this,
				R.style.DateAlertDialog).setView(
				LayoutInflater.from(this).inflate(R.layout.date_pop_layout,
						null)).create();
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// 设置窗口宽度为充满全屏
		Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		// Widens the dialog to the full screen width; setAttributes below applies it after show.
		params.width = d.getWidth(); // 宽度设置为屏幕
		// 设置dialog在屏幕底部
		window.setGravity(Gravity.BOTTOM);
		// 设置dialog出现的动画
		window.setWindowAnimations(R.style.AnimBottom);
		window.setAttributes(params);
		Calendar calendar = Calendar.getInstance(); // 获取当前日期
		if (timeStr != null) {
			celectedYear = DateUtil.getYear(DateUtil
					.parseChineseDate(timeStr));
			celectedMonth = DateUtil.getMonth(DateUtil
					.parseChineseDate(timeStr));
			celectedDay = DateUtil.getDay(DateUtil.parseChineseDate(timeStr));
		} else {// 初始化
			celectedYear = calendar.get(Calendar.YEAR);
			celectedMonth = calendar.get(Calendar.MONTH) + 1;
			celectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		}

		yearWheel = (WheelView) window.findViewById(R.id.new_year);
		initYearWheel();
		monthWheel = (WheelView) window.findViewById(R.id.new_month);
		initMonthWheel();
		dayWheel = (WheelView) window.findViewById(R.id.new_day);
		// Builds the day wheel for the starting year and month so its length, 28 to 31, is right
		// before the current item is set.
		updateDayWheel(celectedYear, celectedMonth);
		// 各个滚轮位置
		yearWheel.setCurrentItem(celectedYear - 1950);
		monthWheel.setCurrentItem(celectedMonth - 1);
		dayWheel.setCurrentItem(celectedDay - 1);

		// 滚轮可见item项
		yearWheel.setVisibleItems(7);
		monthWheel.setVisibleItems(7);
		dayWheel.setVisibleItems(7);

		yearWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Changing year or month rebuilds the day wheel, so February shrinks to 28 or 29
				// items.
				celectedYear = newValue + 1950;
				updateDayWheel(celectedYear, celectedMonth);
			}
		});
		monthWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				celectedMonth = newValue + 1;
				updateDayWheel(celectedYear, celectedMonth);
			}
		});
		TextView set = (TextView) window.findViewById(R.id.set);
		TextView cancel = (TextView) window.findViewById(R.id.cancel);
		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Builds the same year年month月day日 form as timeStr, with month and day padded to
				// two digits.
				String curTime = yearWheel.getCurrentItem() + 1950
						+ "年"
						+ DateUtil.padTwoDigits((monthWheel.getCurrentItem() + 1))
						+ "月"
						+ DateUtil.padTwoDigits((dayWheel.getCurrentItem() + 1))
						+ "日";
				// 只能选择早于当前时间的日期

				if (DateUtil.parseChineseDate(curTime) < System
						.currentTimeMillis()) {
					timeStr = curTime;
					mDateTv.setText(InputUtils.formatDisplayDate(context, yearWheel.getCurrentItem() + 1950,
							monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1));
					dialog.cancel();
					// Set before refreshFragments so the school fragment receives the new date
					// instead of null.
					dateChosen = true;
					refreshFragments();
				} else {
					ToastUtils.show(getString(R.string.notify_toast_choose_less_current_time));
				}

			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		/**
		 * 点击空白区域关闭对话框
		 */
		LinearLayout view_none = (LinearLayout) window
				.findViewById(R.id.view_none);
		view_none.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dialog.cancel();
				// Returning false lets the touch continue to other handlers after the dialog is
				// closed.
				return false;
			}
		});
	}

	private void initYearWheel() {
		int curYear = Calendar.getInstance().get(Calendar.YEAR);
		// Years run from 1950 up to the current year, matching the 1950 offset used for wheel
		// indexes.
		NumericWheelAdapter yearAdapter = new NumericWheelAdapter(this, 1950,
				curYear);
		yearAdapter.setLabel(" 年");
		yearAdapter.setTextSize(15);
		yearWheel.setViewAdapter(yearAdapter);
		// Cyclic, so scrolling past the current year wraps back to 1950.
		yearWheel.setCyclic(true);
	}

	private void initMonthWheel() {
		NumericWheelAdapter monthAdapter = new NumericWheelAdapter(this, 1, 12,
				"%02d");
		monthAdapter.setLabel(" 月");
		monthAdapter.setTextSize(15);
		monthWheel.setViewAdapter(monthAdapter);
		monthWheel.setCyclic(true);
	}

	private void updateDayWheel(int year, int month) {

		// Rebuilds the adapter each time rather than resizing it, so the day count always matches
		// the given year and month.
		int maxNum = getDaysInMonth(year, month);
		NumericWheelAdapter dayAdapter = new NumericWheelAdapter(this, 1,
				maxNum, "%02d");
		dayAdapter.setLabel(" 日");
		dayAdapter.setTextSize(15);
		dayWheel.setViewAdapter(dayAdapter);
		dayWheel.setCyclic(true);

	}

	private int getDaysInMonth(int year, int month) {
		// Thirty is kept for months 4, 6, 9 and 11, and for any other value that no case matches.
		int num = 30;
		// Gregorian rule: 1900 is divisible by 100 but not 400 so February gets 28; 2000 is
		// divisible by 400 so it gets 29.
		boolean isLeapYear = year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			num = 31;
			break;
		case 2:
			num = isLeapYear ? 29 : 28;
			break;
		default:
			break;
		}
		return num;
	}

}
