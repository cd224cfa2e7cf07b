/*
 * Shows the signed-in parent's leave requests in a pull-to-refresh list, with a title-bar button
 * that opens LeaveAddActivity. Every refresh path goes through loadLeaves: first display, pull
 * down or up, a successful return from the add screen, a tap on the empty view, and a new intent
 * carrying push type 11. loadLeaves only starts the request. The result comes back in
 * onMessageResult, which replaces the adapter's items and then switches between the list and the
 * empty layout. The user read in initData must be present, or no request is made.
 */
package com.talravio.school.activity.parents;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LeaveEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;

/**
 * 请假列表页
 */
public class LeaveAddListActivity extends BaseActivity {
	@ViewInject(id = R.id.leave_list_scrollview)
	private PullToRefreshScrollView scrollView;

	@ViewInject(id = R.id.leave_list_listview)
	private IListView listView;

	@ViewInject(id = R.id.leave_list_emptylayout)
	private EmptyLayout emptyLayout;

	/**
	 * Read from userInfo in initData; while it is null, loadLeaves does nothing and no loading
	 * indicator appears.
	 */
	private LoginBean loginUser;
	private BaseItemAdapter<LeaveEntity> adapter;
	/**
	 * Backing list for the adapter; onMessageResult replaces it with the server result, and
	 * updateEmptyView decides visibility from it.
	 */
	private ArrayList<LeaveEntity> leaves = new ArrayList<LeaveEntity>();

	private JpushEntity pushEntity;
	/**
	 * Stays -1 until loadPushExtras finds no "intent.push.type" extra or reads a real value.
	 */
	private int pushType = -1;

	@Override
	public void initLayout() {
		setContentView(R.layout.leave_add_list_activity);
	}

	@Override
	public void initData() {
		loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.errorTagged("LeaveAddListActivity", "onNewIntent");
		// loadPushExtras reads getIntent(), so the new intent must be stored first or the previous
		// intent's push extras would be read.
		setIntent(intent);
		loadPushExtras();
		// Only push type 11 reloads the list; other push types just bring this screen forward.
		if (pushType == 11) {
			loadLeaves(false);
		}
	}

	private void loadPushExtras() {
		pushType = getIntent().getIntExtra("intent.push.type", -1);
		pushEntity = (JpushEntity) getIntent().getSerializableExtra(
				"intent.push.data");
	}

	@Override
	public void initWidget() {
		bindAddButton();
		initList();
		loadLeaves(false);
	}

	private void bindAddButton() {
		TitleBarHelper.createLeaveTitle(this).setRightClickListener(
				new TitleBar.OnRightClickListener() {

					@Override
					public void onClick(View v, Object... params) {
						Intent intent = new Intent(activity, LeaveAddActivity.class);
						// Request code 10 is the one onActivityResult matches to reload after a
						// leave has been added.
						startActivityForResult(intent, 10);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled add screen returns no RESULT_OK, so the list is not reloaded.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 10:
				loadLeaves(false);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * A pull-to-refresh skips the loading dialog because the pull header already shows progress;
	 * either way the whole list is fetched again.
	 */
	private void loadLeaves(boolean isPulltoRefresh) {
		if (loginUser != null) {
			if (!isPulltoRefresh) {
				showDefaultLoading();
			}
			PatriarchApi.getLeaveByParent(this, loginUser.getId());
		}
	}

	private void initList() {
		adapter = new BaseItemAdapter<LeaveEntity>(context, leaves,
				R.layout.leave_list_item) {
			@Override
			public void convert(ViewHolder holder, int position, LeaveEntity item) {
				ImageView headImage = holder
						.findView(R.id.leave_item_headimage);
				ImageLoader2.display(item.getImage(), headImage,
						R.drawable.pub_head_icon, R.drawable.pub_head_icon);

				holder.setText(R.id.leave_item_name, item.getName());

				TextView typeView = holder
						.findView(R.id.leave_item_type);
				// Type "1" shows the personal-affairs label; any other value, including null,
				// shows the sick-leave label.
				if (item.getType() != null && "1".equals(item.getType())) {
					typeView.setText(getString(R.string.add_leave_type_affairs));
				} else {
					typeView
							.setText(getString(R.string.add_leave_type_sick));
				}

				// The stored times are treated as seconds and multiplied by 1000 for the
				// millisecond formatters, e.g. 60 becomes 60000.
				String crtime = DateUtil.formatMinuteValue(Long
						.valueOf(item.getCreatedtime()) * 1000);
				holder.setText(R.id.leave_item_create_time, crtime);
				String stime = DateUtil.formatChineseDate(Long.valueOf(item
						.getStart_time()) * 1000);
				holder.setText(R.id.leave_item_start_time, stime);
				String ftime = DateUtil.formatChineseDate(Long.valueOf(item
						.getEnd_time()) * 1000);
				holder.setText(R.id.leave_item_finish_time, ftime);

				// Status "1" is pending in brown, "2" is agreed in blue, and every other value is
				// shown as refused in red.
				TextView statusView = holder
						.findView(R.id.leave_item_status);
				// context is the adapter's own context
				if (item.getStatus().equals("1")) {
					statusView
							.setText(getString(R.string.leave_status_wait_approve));
					statusView.setTextColor(ContextCompat.getColor(
							context, R.color.brown_ff));
				} else {
					statusView.setVisibility(View.VISIBLE);
					if (item.getStatus().equals("2")) {
						statusView
								.setText(getString(R.string.leave_status_agreed));
						statusView.setTextColor(ContextCompat.getColor(
								context, R.color.blue_00));
					} else {
						statusView
								.setText(getString(R.string.leave_status_refused));
						statusView.setTextColor(ContextCompat.getColor(
								context, R.color.red_custom));
					}
				}
			}
		};

		listView.setAdapter(adapter);

		// Both pull directions do the same full reload; there is no paging.
		scrollView.setMode(PullToRefreshBase.Mode.BOTH);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				loadLeaves(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				loadLeaves(true);
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onMessageResult(String notification, int type, String msg,
			Object data) {
		// The loading dialog and the pull header are stopped before the type check, so they end
		// for every result type.
		hideLoading();
		scrollView.onRefreshComplete();
		switch (type) {
		case 531:
			if ("200".equals(notification)) {
				if (data != null) {
					// The field itself is replaced, so updateEmptyView below sees the new list; a
					// failure leaves the previous list in place.
					leaves = (ArrayList<LeaveEntity>) data;
					if (leaves != null) {
						adapter.setItems(leaves);
					}
				}
			} else {
				if (!StringUtils.isBlank(msg)) {
					ToastUtils.show(msg);
				}
			}
			updateEmptyView();
			break;

		default:
			break;
		}
	}

	/**
	 * With no items, the list is hidden and the empty layout gets a different message and tap
	 * action depending on connectivity.
	 */
	private void updateEmptyView() {
		if (leaves != null && leaves.size() > 0) {
			scrollView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else {
			scrollView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			// Offline: error type 1, and a tap opens the system settings instead of retrying.
			if (!NetworkUtil.isNetworkConnected(context)) {
				emptyLayout.setErrorType(1);
				emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
				emptyLayout.setErrorMessageColor(getResources().getColor(
						R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SystemHelper.openSettings(activity);
					}
				});
			} else {
				// Online but empty: error type 3, and a tap retries with the loading dialog.
				emptyLayout
						.setErrorType(3);
				emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
				emptyLayout.setErrorMessage(getString(R.string.empty_no_leave_info));
				emptyLayout.setErrorMessageColor(getResources().getColor(
						R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadLeaves(false);
					}
				});
			}
		}
	}

}
