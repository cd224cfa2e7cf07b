/*
 * Shows a bound child's clock-in records to a parent, split into three tabs whose counters read
 * normal, late and early. Choosing a tab sets signType, and loadSignData then asks PatriarchApi
 * for that type and signDate. The reply comes back through onMessageResult with tag 260, where
 * parseSignData fills the tab counters and notifyList, a list of per-date groups that each hold
 * their own records. notifyList is sorted newest first and shown through a nested adapter, and
 * updateEmptyState swaps in an empty view when the list holds nothing. A host passes in the
 * student and date through refreshData and selectSignType, which may arrive before the views
 * exist, and a BindChildCallback is asked to bind a child whenever none is set.
 */
package com.talravio.school.activity.parents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.callback.BindChildCallback;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.NotifyEntity;
import com.talravio.school.entity.SignEntity;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.utils.GsonUtil;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签到通知
 */
public class SignNotifyFragment extends BaseFragment {

	@ViewInject(id = R.id.parents_notify_sign_scrollview)
	private PullToRefreshScrollView scrollView;

	@ViewInject(id = R.id.parents_notify_sign_listview)
	private IListView listView;

	@ViewInject(id = R.id.sign_normal_num_tv, click = true)
	private TextView normalNumTv;
	@ViewInject(id = R.id.sign_normal_arrow_iv)
	private ImageView normalArrowIv;

	@ViewInject(id = R.id.sign_late_num_tv, click = true)
	private TextView lateNumTv;
	@ViewInject(id = R.id.sign_late_arrow_iv)
	private ImageView lateArrowIv;

	@ViewInject(id = R.id.sign_early_num_tv, click = true)
	private TextView earlyNumTv;
	@ViewInject(id = R.id.sign_early_arrow_iv)
	private ImageView earlyArrowIv;

	@ViewInject(id = R.id.parents_notify_sign_emptylayout)
	private EmptyLayout emptyLayout;

	/**
	 * Date sent with each request; it stays null until refreshData supplies one.
	 */
	private String signDate;

	private int[] signIcons = new int[] { R.drawable.sign_fifteen_time_icon, R.drawable.sign_fourteen_time_icon,
			R.drawable.sign_twelve_time_icon, R.drawable.sign_seven_time_icon, };

	private BaseItemAdapter<NotifyEntity> signAdapter;

	private List<SignEntity> signList = new ArrayList<SignEntity>();
	private List<NotifyEntity> notifyList = new ArrayList<NotifyEntity>();

	private StudentEntity student;

	private LoginBean loginUser;
	/**
	 * Clock-notify setting of the logged-in user, defaulting to 1; the sign broadcast clears the
	 * shown records when it is anything else.
	 */
	private int clockNotify = 1;
	private BindChildCallback bindListener;

	/**
	 * Set at the end of initWidget; until then, calls from the host only store their input and
	 * touch no view.
	 */
	private boolean viewReady = false;

	/**
	 * Active tab: 1 normal, 2 late, 3 early, matching the counter views and their arrows; it is
	 * sent as the request type and picks the date badge colour.
	 */
	private int signType = 1;
	/**
	 * Tab requested by the host before the views were ready; -1 means none is waiting.
	 */
	private int pendingSignType = -1;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_parents_notify_sign, container, false);
	}

	@Override
	protected void registerBroadcast() {
		super.registerBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talravio.school.parents.notify.sign.broadcast");
		filter.addAction("com.talravio.school.parents.bind.child.broadcast");
		mActivity.registerReceiver(receiver, filter);
	}

	@Override
	protected void unRegisterBroadcast() {
		super.unRegisterBroadcast();
		if (receiver != null) {
			mActivity.unregisterReceiver(receiver);
		}
	}

	@Override
	protected void initData() {
		// The user's clock-notify flag is parsed only when non-empty, so an empty value keeps the
		// default of 1.
		loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
		if (loginUser != null) {
			if (!StringUtils.isEmpty(loginUser.getIs_clock_notify())) {
				clockNotify = Integer.valueOf(loginUser.getIs_clock_notify());
			}
		}
	}

	@Override
	protected void initWidget(View container) {
		Logger.errorTagged("NotifySignFragment", "initWidget");
		initViews();
		initComponents();
		bindClicks();

		// viewReady is set only after this first load, and a tab stored earlier by selectSignType
		// is applied next, which loads again with that tab.
		loadSignData(true);
		viewReady = true;

		// 应用缓存中的状态
		if (pendingSignType != -1) {
			selectSignType(pendingSignType);
			// Reset after the call, because selectSignType itself stores the type in
			// pendingSignType again.
			pendingSignType = -1;
		}
	}

	private void bindClicks() {
		normalNumTv.setOnClickListener(this);
		lateNumTv.setOnClickListener(this);
		earlyNumTv.setOnClickListener(this);
	}

	/**
	 * @Title: loadSignData
	 * @Description: 加载数据
	 */
	private void loadSignData(boolean showDialog) {
		// Records whether a request went out; only a sent request gets a reply in onMessageResult,
		// which ends the refresh.
		boolean requested = false;
		if (loginUser != null) {
			if (student != null) {
				if (showDialog) {
					showDefaultLoading();
				}
				requested = true;
				PatriarchApi.getLaterLeave(this, student.getId(), signType, signDate);
			} else {
				if (bindListener != null) {
					// With a user but no student, no request is made and the host is asked to bind
					// a child instead.
					bindListener.onBindChild();
				}
			}
		} else {
			ToastUtils.show(getString(R.string.login_account_error));
			updateEmptyState();
		}
		// 未发起请求时结束刷新状态
		if (!requested) {
			// With no request in flight, the pull-to-refresh spinner is stopped here and the empty
			// view is refreshed, since no reply will do it.
			scrollView.onRefreshComplete();
			updateEmptyState();
		}
	}

	public void refreshData(StudentEntity student, String date) {
		Logger.errorTagged("NotifySignFragment", "refresh");
		// The date is stored even when student is null; a null student keeps the one set earlier
		// and only refreshes the empty view.
		signDate = date;
		if (student != null) {
			this.student = student;
			if (viewReady) {
				loadSignData(true);
			}
		} else {
			if (viewReady) {
				updateEmptyState();
			}
		}
	}

	public void selectSignType(int type) {
		// Stored before the readiness check so initWidget can apply it later; types other than 1
		// to 3 are stored but change nothing.
		pendingSignType = type;
		if (!viewReady) {
			return;
		}
		switch (type) {
		case 1:
			normalArrowIv.setVisibility(View.VISIBLE);
			lateArrowIv.setVisibility(View.GONE);
			earlyArrowIv.setVisibility(View.GONE);
			signType = 1;
			loadSignData(true);
			break;
		case 2:
			normalArrowIv.setVisibility(View.GONE);
			lateArrowIv.setVisibility(View.VISIBLE);
			earlyArrowIv.setVisibility(View.GONE);
			signType = 2;
			loadSignData(true);
			break;
		case 3:
			normalArrowIv.setVisibility(View.GONE);
			lateArrowIv.setVisibility(View.GONE);
			earlyArrowIv.setVisibility(View.VISIBLE);
			signType = 3;
			loadSignData(true);
			break;
		default:
			break;
		}
	}

	public void setBindListener(BindChildCallback bindListener) {
		this.bindListener = bindListener;
	}

	/**
	 * Registered and unregistered with the base fragment's broadcast hooks; the sign action
	 * reloads the user's clock-notify flag, and the bind action forwards to the bind callback.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "com.talravio.school.parents.notify.sign.broadcast":
				loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
				if (loginUser != null) {
					if (!StringUtils.isEmpty(loginUser.getIs_clock_notify())) {
						clockNotify = Integer.valueOf(loginUser.getIs_clock_notify());
					}
				}
				// Any value other than 1 empties both lists, so updateEmptyState then shows the
				// empty view.
				if (clockNotify != 1) {
					signList.clear();
					notifyList.clear();
				}
				updateEmptyState();
				break;

			case "com.talravio.school.parents.bind.child.broadcast":
				if (bindListener != null) {
					bindListener.onBindChild();
				}
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initViews() {
	}

	private void initComponents() {
		setupPullToRefresh();
		setupListAdapter();
	}

	private void setupPullToRefresh() {
		// Both pull directions reload the same tab and date; no paging is done.
		scrollView.setMode(PullToRefreshBase.Mode.BOTH);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadSignData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadSignData(true);
			}
		});
	}

	private void setupListAdapter() {
		signAdapter = new BaseItemAdapter<NotifyEntity>(mContext, notifyList, R.layout.parents_notify_sign_list_item) {

			@Override
			public void convert(ViewHolder vh, int position, NotifyEntity item) {
				TextView dateTv = vh.findView(R.id.parents_notify_sign_item_date);
				if (!StringUtils.isEmpty(item.getDate())) {
					// Dates arrive in seconds and are multiplied by 1000 for milliseconds, so
					// 1500000000 becomes 1500000000000 before formatting.
					dateTv.setText(DateUtil.formatShortDate(Long.valueOf(item.getDate()) * 1000));
				}
				// The badge colour follows the current tab rather than the row's data.
				if (signType == 1) {
					dateTv.setBackgroundResource(R.drawable.blue_shape_radius_right_selector);
				} else if (signType == 2) {
					dateTv.setBackgroundResource(R.drawable.brown_shape_radius_right);
				} else if (signType == 3) {
					dateTv.setBackgroundResource(R.drawable.red_shape_radius_right);
				}

				ListView listView = vh.findView(R.id.parents_notify_sign_item_listview);
				// Each date row gets its own adapter over that group's records.
				BaseItemAdapter<SignEntity> adapter = new BaseItemAdapter<SignEntity>(context, item.getSignList(),
						R.layout.notify_sign_list_item) {

					@Override
					public void convert(ViewHolder vh, int position, SignEntity item) {
						TextView timeTv = vh.findView(R.id.notify_sign_item_time);
						TextView stateTv = vh.findView(R.id.notify_sign_item_remark);

						if (!StringUtils.isEmpty(item.getCreatedtime())) {
							// 打卡时间
							timeTv.setText(DateUtil.formatTime(Long.valueOf(item.getCreatedtime()) * 1000));

						}

						if (!StringUtils.isEmpty(item.getRemark())) {
							stateTv.setText(item.getRemark());
						}
						ImageView iconIv = vh.findView(R.id.notify_sign_item_type_img);
						if (!StringUtils.isEmpty(item.getType())) {
							// Record type "2" is shown brown and "3" red; any other non-empty type
							// is grey, and an empty type leaves the colour unchanged.
							if (item.getType().equals("2")) {
								timeTv.setTextColor(ContextCompat.getColor(context, R.color.brown_ff));
							} else if (item.getType().equals("3")) {
								timeTv.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
							} else {
								timeTv.setTextColor(ContextCompat.getColor(context, R.color.gray_1f));
							}
						}
					}
				};
				listView.setAdapter(adapter);
				// Runs after setAdapter, so it acts on the rows of this date's records.
				InputUtils.fixListHeight(listView);
			}
		};
		listView.setAdapter(signAdapter);
	}

	@Override
	protected void widgetClick(View v) {
		switch (v.getId()) {
		case R.id.sign_normal_num_tv:
			// A tap on the tab that is already active does nothing; selectSignType, by contrast,
			// reloads even for the current tab.
			if (signType != 1) {
				normalArrowIv.setVisibility(View.VISIBLE);
				lateArrowIv.setVisibility(View.GONE);
				earlyArrowIv.setVisibility(View.GONE);
				signType = 1;
				loadSignData(true);
			}
			break;
		case R.id.sign_late_num_tv:
			if (signType != 2) {
				normalArrowIv.setVisibility(View.GONE);
				lateArrowIv.setVisibility(View.VISIBLE);
				earlyArrowIv.setVisibility(View.GONE);
				signType = 2;
				loadSignData(true);
			}
			break;
		case R.id.sign_early_num_tv:
			if (signType != 3) {
				normalArrowIv.setVisibility(View.GONE);
				lateArrowIv.setVisibility(View.GONE);
				earlyArrowIv.setVisibility(View.VISIBLE);
				signType = 3;
				loadSignData(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onMessageResult(String status, int callbackTag, String jsonMessage, Object extra) {
		hideLoading();
		scrollView.onRefreshComplete();
		// Only tag 260 is handled, but loading is hidden and the refresh is ended for every
		// tag.
		switch (callbackTag) {
		case 260:
			// Both lists are cleared before parsing, so a failed status or an empty body leaves
			// the empty view showing.
			signList.clear();
			notifyList.clear();
			if ("200".equals(status)) {
				if (!StringUtils.isEmpty(jsonMessage)) {
					parseSignData(jsonMessage);
				}
			} else {
				if (!StringUtils.isEmpty(jsonMessage)) {
					// On a non-200 status the body text itself is shown as the toast.
					ToastUtils.show(jsonMessage);
				}
			}
			Collections.sort(notifyList, newestFirst);
			signAdapter.setItems(notifyList);
			updateEmptyState();
			break;
		}
	}

	/** 按日期倒序. An unparseable date makes the pair compare equal instead of aborting the sort. */
	private final Comparator<NotifyEntity> newestFirst = new Comparator<NotifyEntity>() {
		@Override
		public int compare(NotifyEntity lhs, NotifyEntity rhs) {
			int val = 0;
			try {
				// rhs minus lhs puts larger timestamps first: lhs 100 and rhs 200 give 100, which
				// is positive, so lhs sorts after rhs.
				val = (int) (Long.valueOf(rhs.getDate()) - Long.valueOf(lhs.getDate()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return val;
		}
	};

	/**
	 * @Title: parseSignData
	 * @Description: 解析打卡记录
	 */
	private void parseSignData(String jsonMessage) {
		try {
			JSONObject result = new JSONObject(jsonMessage);
			String state = result.optString("status");
			// Only a body whose "status" is "success" is read; anything else leaves the counters
			// and list as they were.
			if (state != null && state.equals("success")) {
				JSONObject object = result.getJSONObject("data");
				if (object.has("month")) {
					JSONArray array = object.optJSONArray("month");
					if (array != null && array.length() > 0) {
						// The first entry of "month" holds the three tab counters, shown as the
						// server sends them.
						JSONObject obj = (JSONObject) array.get(0);
						normalNumTv.setText(obj.optString("normal"));
						// 迟到
						lateNumTv.setText(obj.optString("be_late"));
						earlyNumTv.setText(obj.optString("leave_early"));
					}
				}
				if (object.has("list")) {
					JSONArray array = object.optJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						NotifyEntity obj = new NotifyEntity();
						obj.setDate(array.getJSONObject(i).optString("date"));
						JSONArray timearray = array.getJSONObject(i).optJSONArray("data_2");
						// The records of a date are parsed from "data_2" with Gson only when that
						// array exists and is not empty; otherwise the entity keeps whatever sign
						// list it starts with.
						if (array.getJSONObject(i).has("data_2")&&timearray.length()>0) {
							List<SignEntity> childList = new ArrayList<SignEntity>();
							for (int j = 0; j < array.length(); j++) {
								childList = (ArrayList<SignEntity>) GsonUtil.parseObject(timearray, SignEntity.class);
							}
							obj.setSignList(childList);
						}
						// Every date in "list" is added, whether or not it has records.
						notifyList.add(obj);
					}
				}
			}
			Collections.sort(notifyList, newestFirst);
		} catch (JSONException e) {
			// A JSONException stops parsing part way, so notifyList keeps the dates already added.
			e.printStackTrace();
		}
	}

	private void updateEmptyState() {
		if (notifyList != null && notifyList.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else {
			// 显示空视图
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			// An empty view with no network shows error type 1, and a tap opens the system
			// settings.
			if (!NetworkUtil.isNetworkConnected(mContext)) {
				emptyLayout.setErrorType(1);
				emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SystemHelper.openSettings(mActivity);
					}
				});
			} else {
				// With a network, error type 3 is used, and the message says no child is bound
				// when student is null or says there is no data otherwise.
				emptyLayout.setErrorType(3);
				emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
				if (student == null) {
					emptyLayout.setErrorMessage(getString(R.string.not_bind_child));
				} else {
					emptyLayout.setErrorMessage(getString(R.string.nofity_sign_no_data));
				}
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The tap action is chosen when the tap happens, not when the view is
						// built, so binding a child later turns the same tap into a reload.
						if (student == null) {
							if (bindListener != null) {
								bindListener.onBindChild();
							}
						}else{
							loadSignData(true);
						}
					}
				});
			}
		}
	}
}
