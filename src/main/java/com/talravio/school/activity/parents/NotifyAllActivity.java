/*
 * Lists the logged-in parent's notifications in a pull-to-refresh scroll view and can filter them
 * by a date picked in a bottom wheel dialog. loadMode records which kind of request is pending.
 * onMessageResult reads it to replace, prepend or append the results, then resets it to 0. Pulling
 * down sends the first item's id as startId, and pulling up sends the last item's id as endId. The
 * date is included in the request only after a date has been confirmed in the picker. A new intent
 * that carries push data resets loadMode and reloads the list.
 */
package com.talravio.school.activity.parents;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.ParentsNotifyEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.DatePick.adapters.NumericWheelAdapter;
import com.talravio.school.view.DatePick.widget.OnWheelChangedListener;
import com.talravio.school.view.DatePick.widget.WheelView;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 全部通知
 */
public class NotifyAllActivity extends BaseActivity
{
	@ViewInject(id = R.id.notify_list_scrollview)
	private PullToRefreshScrollView refreshScrollView;
	@ViewInject(id = R.id.notify_list_listview)
	private ListView notifyListView;
	@ViewInject(id = R.id.notify_list_emptylayout)
	private EmptyLayout emptyLayout;
	private LoginBean loginUser;
	private ArrayList<ParentsNotifyEntity> notifies = new ArrayList<ParentsNotifyEntity>();
	private BaseItemAdapter<ParentsNotifyEntity> notifyAdapter;
	private int loadMode = 0;// 0--默认，1--下拉刷新，2--上拉加载
	/**
	 * Held as a zero-padded "yyyy-MM-dd" string. It starts as today, but it is sent to the server
	 * only once dateFiltered is true.
	 */
	private String selectedDate;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	/**
	 * Set to true only when a picked date is confirmed. Nothing in this class sets it back to
	 * false, so the filter stays on from then on.
	 */
	private boolean dateFiltered = false;
	private int pushType = -1;
	/**
	 * Read from the launching or newest intent. When it is non-null, onNewIntent triggers a full
	 * reload.
	 */
	private JpushEntity pushEntity;

	@Override
	public void initLayout()
	{
		setContentView(R.layout.notify_all_activity);
	}

	@Override
	public void initData()
	{
		loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
		// 获取intent传递的通知数据
		readPushIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent() in readPushIntent would still return the first intent and
		// read stale extras.
		setIntent(intent);
		readPushIntent();

		// 重新读取数据
		if (pushEntity != null)
		{
			// Mode 0 makes the result replace the list instead of merging into it.
			loadMode = 0;
			loadNotifies(null, null);
		}
	}

	/**
	 * 读取通知intent数据
	 */
	private void readPushIntent()
	{
		pushType = getIntent().getIntExtra("intent.push.type", -1);
		pushEntity = (JpushEntity) getIntent().getSerializableExtra("intent.push.data");
	}

	@Override
	public void initWidget()
	{
		// initDate sets selectedDate and initViews builds the adapter, and both must happen before
		// the first loadNotifies whose result fills that adapter.
		setupDatePickButton();
		initDate();
		initViews();
		loadNotifies(null, null);
		initEvents();
	}

	/**
	 * 设置选择日期
	 */
	private void setupDatePickButton()
	{
		TitleBarHelper.createNotifyTitle(this).setRightClickListener(new TitleBar.OnRightClickListener()
		{
			@Override
			public void onClick(View view, Object... obj)
			{
				showDatePicker();
			}
		});
	}

	/**
	 * 初始化日期
	 */
	private void initDate()
	{
		// 初始化显示时间
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. For example, month 3 and day 7
		// become "-03-07" after padding.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		selectedDate = year + "-" + DateUtil.padTwoDigits(month) + "-" + DateUtil.padTwoDigits(day);
	}

	/**
	 * 初始化事件
	 */
	private void initEvents()
	{

	}

	// -------------------------------------
	/**
	 * 载入通知列表
	 */
	private void loadNotifies(String startId, String endId)
	{
		if (loginUser != null)
		{
			// The loading indicator is shown for every request, including pull refreshes.
			showDefaultLoading();
			if (dateFiltered)
			{
				PatriarchApi.getNotifications(this, loginUser.getId(), loginUser.getS_id(), selectedDate, startId,
						endId);
			} else
			{
				PatriarchApi.getNotifications(this, loginUser.getId(), loginUser.getS_id(), null, startId, endId);
			}
		}
	}

	// ----------------------------------------

	/**
	 * 初始化视图
	 */
	private void initViews()
	{
		setupRefreshView();
		setupListView();
	}

	/**
	 * 设置上下刷新监听
	 */
	private void setupRefreshView()
	{
		// BOTH turns on both pull directions, which map to loadMode 1 and 2 below.
		refreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				// 下拉刷新
				loadMode = 1;
				// With an empty list, the pull-down sends an empty string as startId instead of
				// null.
				String firstId = "";
				if (notifies != null && notifies.size() > 0)
				{
					firstId = notifies.get(0).getId();
				}
				loadNotifies(firstId, null);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				// 上拉加载
				loadMode = 2;
				String lastId = "";
				if (notifies != null && notifies.size() > 0)
				{
					// The id of the last item is sent as endId so the server can return the items
					// after it.
					lastId = notifies.get(notifies.size() - 1).getId();
				}
				loadNotifies(null, lastId);
			}

		});
	}

	/**
	 * 设置List
	 */
	private void setupListView()
	{
		// 设置列表对象
		notifyAdapter = new BaseItemAdapter<ParentsNotifyEntity>(this, notifies, R.layout.notify_all_list_item)
		{

			@Override
			public void convert(final ViewHolder holder, final int position, final ParentsNotifyEntity item)
			{
				// 设置当前节点数据
				TextView timeText = holder.findView(R.id.notify_all_item_time_tv);
				TextView typeText = holder.findView(R.id.notify_all_item_type_tv);
				ImageView typeIcon = holder.findView(R.id.notify_all_item_type_iv);
				final TextView clickText = holder.findView(R.id.notify_all_item_click_tv);
				final TextView remarkText = holder.findView(R.id.notify_all_item_remark_tv);
				// createdtime is parsed as seconds and multiplied by 1000 to get milliseconds.
				// Long.valueOf throws NumberFormatException if the text is not numeric.
				String thisDate = DateUtil.formatChineseDate(Long.valueOf(item.getCreatedtime()) * 1000);
				// 如果本条通知的日期和上一条相同，则设置日期显示为隐藏
				if (position != 0 && DateUtil.formatChineseDate(Long.valueOf(getItem(position - 1).getCreatedtime()) * 1000).equals(thisDate))
				{
					timeText.setVisibility(View.GONE);
				} else
				{
					timeText.setVisibility(View.VISIBLE);
				}
				timeText.setText(thisDate);

				remarkText.setText(item.getRemark());
				// Only types "1", "3" and "4" set the type text, icon and link. getType() must not
				// be null, or equals throws.
				if (item.getType().equals("1"))
				{
					// 1表示学校活动通知
					typeText.setText(getString(R.string.notify_type_school));
					typeIcon.setImageResource(R.drawable.notify_scholl_icon);
					// INVISIBLE keeps the link's space in the layout while hiding it until the
					// line check below decides.
					clickText.setVisibility(View.INVISIBLE);
					// 在Android中在组件发生变化之前无法得到长度，所以要使用post函数提交一段代码来改变text getLineCount函数必须在view装载到UI后才执行
					Logger.errorTagged("NotifyAllActivity", "position = " + position + ", 行数：" + remarkText.getLineCount());
					// getLineCount is known only after the text is laid out, so the check runs in
					// a post. Five or more lines clamp the text to 5 and show a link that opens
					// NotifyDetailActivity with the full remark.
					remarkText.post(new Runnable()
					{
						@Override
						public void run()
						{
							Logger.errorTagged("NotifyAllActivity.Runnable",
									"position = " + position + ", 行数：" + remarkText.getLineCount());
							if (remarkText.getLineCount() >= 5)
							{
								remarkText.setMaxLines(5);
								clickText.setVisibility(View.VISIBLE);
								clickText.setText("详情");
								clickText.setOnClickListener(new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{

										startActivity(new Intent(context, NotifyDetailActivity.class).putExtra("content", item.getRemark()));
									}
								});
							}
						}
					});
				} else if (item.getType().equals("3"))
				{
					// 3表示系统升级通知
					typeText.setText(getString(R.string.notify_type_system));
					typeIcon.setImageResource(R.drawable.notify_system_icon);
					clickText.setVisibility(View.VISIBLE);
					clickText.setText(getString(R.string.notify_click_upgrade));
					clickText.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// 提示正在后台升级
							ToastUtils.show("正在后台升级...");
						}
					});
				} else if (item.getType().equals("4"))
				{
					// 4表示请假审批通知
					typeText.setText(getString(R.string.notify_type_approve));
					typeIcon.setImageResource(R.drawable.notify_approval_icon);
					clickText.setVisibility(View.VISIBLE);
					clickText.setText(getString(R.string.notify_click_look));
					clickText.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// 跳转到请假审批列表
							openActivity(NotifyAllActivity.this.context, LeaveAddListActivity.class);
						}
					});
				}

			}
		};
		notifyListView.setAdapter(notifyAdapter);
		notifyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
			}

		});
	}

	/**
	 * 绑定点击事件
	 * 
	 * @param view
	 */
	@Override
	public void widgetClick(View view)
	{
	}

	@Override
	protected void onMessageResult(String errorCode, int what, String errorMessage, Object resultData)
	{
		hideLoading();
		// The pull-refresh state is ended for every result so the header or footer does not stay
		// open after a failure.
		refreshScrollView.onRefreshComplete();
		switch (what)
		{
			// 获取通知列表
			case 276:

				if ("200".equals(errorCode))
				{
					if (resultData != null)
					{
						ArrayList<ParentsNotifyEntity> tempNotifies = (ArrayList<ParentsNotifyEntity>) resultData;
						if (notifies != null)
						{
							// Mode 1 puts the new items in front of the list, mode 2 adds them at
							// the end, and mode 0 replaces the list reference with tempNotifies.
							if (loadMode == 1)
							{
								if (tempNotifies != null)
									notifies.addAll(0, tempNotifies);
							} else if (loadMode == 2)
							{
								if (tempNotifies != null)
									notifies.addAll(notifies.size(), tempNotifies);
							} else
							{
								notifies.clear();
								if (tempNotifies != null)
									notifies = tempNotifies;
							}
						}
					} else
					{
						// A success with no data and a message clears the list on a normal load.
						// During a pull with items already shown, it shows a "no more" toast
						// instead.
						if (!StringUtils.isEmpty(errorMessage))
						{
							if (loadMode == 0)
							{
								notifies.clear();
							} else if (notifies != null && notifies.size() > 0)
							{
								ToastUtils.show(getString(R.string.toast_has_no_more));
							}
						}
					}
				} else
				{
					if (!StringUtils.isEmpty(errorMessage))
						ToastUtils.show(errorMessage);
				}
				updateEmptyView();
				// setItems runs after the merge so the adapter gets the current reference, which
				// mode 0 may have replaced.
				notifyAdapter.setItems(notifies);
				// Resetting to 0 makes any later load that is not a pull replace the list.
				loadMode = 0;
				break;
			default:
				break;
		}
	}

	// -----------------------------------------------------

	int year = 0;
	int month = 0;
	int day = 0;

	/**
	 * 显示日期选择控件
	 */
	private void showDatePicker()
	{
		// 设置弹出日期选择框
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DateAlertDialog);
		// 获取date_pop_layout视图
		View view = LayoutInflater.from(this).inflate(R.layout.date_pop_layout, null);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog window is made as wide as the display and sits at the bottom of the screen.
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.AnimBottom);
		window.setAttributes(lp);

		Calendar calendar = Calendar.getInstance();
		// initDate always sets selectedDate before the title button can open this picker, so the
		// wheels start at the last chosen date or at today.
		if (selectedDate != null)
		{
			year = DateUtil.getYear(DateUtil.parseDateTime(selectedDate));
			month = DateUtil.getMonth(DateUtil.parseDateTime(selectedDate));
			day = DateUtil.getDay(DateUtil.parseDateTime(selectedDate));
		} else
		{
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		yearWheel = window.findViewById(R.id.new_year);
		setupYearWheel();
		// 设置月份
		monthWheel = window.findViewById(R.id.new_month);
		setupMonthWheel();
		// 设置天数
		dayWheel = window.findViewById(R.id.new_day);
		updateDayWheel(year, month);
		dayWheel.setVisibility(View.VISIBLE);
		// Wheel index equals value minus the wheel's base. Year 1950 is index 0, month 3 is index
		// 2 and day 7 is index 6.
		yearWheel.setCurrentItem(year - 1950);
		monthWheel.setCurrentItem(month - 1);
		dayWheel.setCurrentItem(day - 1);

		yearWheel.setVisibleItems(7);
		monthWheel.setVisibleItems(7);
		dayWheel.setVisibleItems(7);

		// 给年份添加监听器
		yearWheel.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				// This is the reverse of the index mapping. The day wheel is rebuilt so its length
				// matches the new year and month.
				year = newValue + 1950;
				updateDayWheel(year, month);
			}
		});
		// 给月份添加监听器
		monthWheel.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				month = newValue + 1;
				updateDayWheel(year, month);
			}
		});

		// 设置确定按钮的响应
		TextView setButton = window.findViewById(R.id.set);
		TextView cancelButton = window.findViewById(R.id.cancel);

		setButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Builds "yyyy-MM-dd" from the wheel indices. For example, month index 2 and day
				// index 6 give "-03-07".
				String time = (yearWheel.getCurrentItem() + 1950) + "-"
						+ DateUtil.padTwoDigits(monthWheel.getCurrentItem() + 1) + "-"
						+ DateUtil.padTwoDigits(dayWheel.getCurrentItem() + 1);
				// Only a date whose parsed time is before now is accepted. A later date shows a
				// toast and leaves the dialog open.
				if (DateUtil.parseDateTime(time) < System.currentTimeMillis())
				{
					selectedDate = time;
					dialog.cancel();
					loadMode = 0;
					dateFiltered = true;
					loadNotifies(null, null);
				} else
				{
					ToastUtils.show(getString(R.string.notify_toast_choose_less_current_time));
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});
		LinearLayout viewNoneLayout = window.findViewById(R.id.view_none);
		viewNoneLayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// 点击控件外部的时候关闭弹窗
				dialog.cancel();
				// Returns false so the touch is not consumed after the dialog is cancelled.
				return false;
			}
		});

	}

	private void setupYearWheel()
	{
		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);
		// Covers 1950 through the current year, which is why the year offset elsewhere is 1950.
		NumericWheelAdapter yearAdapter = new NumericWheelAdapter(this, 1950, curYear);
		yearAdapter.setLabel(" 年");
		yearAdapter.setTextSize(15);
		yearWheel.setViewAdapter(yearAdapter);
		yearWheel.setCyclic(true);
	}

	private void setupMonthWheel()
	{
		NumericWheelAdapter monthAdapter = new NumericWheelAdapter(this, 1, 12, "%02d");
		monthAdapter.setLabel(" 月");
		monthAdapter.setTextSize(15);
		monthWheel.setViewAdapter(monthAdapter);
		monthWheel.setCyclic(true);
	}

	private void updateDayWheel(int year, int month)
	{
		// The day wheel is rebuilt rather than updated, so its range always matches the month. For
		// example, February 1900 gives 28 days.
		int curMax = getDaysInMonth(year, month);
		NumericWheelAdapter dayAdapter = new NumericWheelAdapter(this, 1, curMax, "%02d");
		dayAdapter.setLabel(" 日");
		dayAdapter.setTextSize(15);
		dayWheel.setViewAdapter(dayAdapter);
		dayWheel.setCyclic(true);
	}

	/**
	 * 得到指定月的天数
	 * */
	private int getDaysInMonth(int year, int month)
	{
		int days = 0;
		// Gregorian rule: a year divisible by 100 is a leap year only if it is also divisible by
		// 400, so 1900 is not a leap year.
		boolean isLeapYear = (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) ? true : false;
		switch (month)
		{
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				days = 31;
				break;

			case 2:
				days = (isLeapYear) ? 29 : 28;
				break;

			// Months 4, 6, 9 and 11 fall through to 30 days, and so does any value outside 1 to
			// 12.
			default:
				days = 30;
				break;
		}
		return days;
	}

	/**
	 * 更新空界面
	 */
	private void updateEmptyView()
	{
		// Same rule as in the other list screens. With no network, a tap opens settings; otherwise
		// a tap reloads with the current filter.
		if (notifies != null && notifies.size() > 0)
		{
			refreshScrollView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else
		{
			refreshScrollView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);

			if (!NetworkUtil.isNetworkConnected(context))
			{
				// 网络错误
				emptyLayout.setErrorType(1);
				emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// 跳转到系统的网络设置界面
						SystemHelper.openSettings(context);
					}
				});
			} else
			{
				// 无数据
				emptyLayout.setErrorType(3);
				emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
				emptyLayout.setErrorMessage(getString(R.string.empty_no_notify_info));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						loadNotifies(null, null);
					}
				});
			}
		}
	}
}
