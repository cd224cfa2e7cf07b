/*
 * Lists the logged-in teacher's exams and opens a detail screen for the tapped one. initWidget
 * sets the title, wires pull-to-refresh and the adapter, then requests the exam index with the
 * user's id, is_foreman and cg_id. The reply for request code 520 replaces examList and rebinds
 * the adapter. updateEmptyState then shows either the list or the empty layout.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.ExamEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;

import java.util.ArrayList;

public class ExamListActivity extends BaseActivity {

	@ViewInject(id = R.id.task_list_scrollview)
	private PullToRefreshScrollView refreshLayout;
	@ViewInject(id = R.id.task_list_listview)
	private IListView listView;
	@ViewInject(id = R.id.task_list_emptylayout)
	private EmptyLayout emptyLayout;

	private LoginBean loginUser;
	private BaseItemAdapter<ExamEntity> adapter;
	/**
	 * Replaced wholesale by the reply object. The item click reads this field, so it must hold the
	 * same items the adapter shows.
	 */
	private ArrayList<ExamEntity> examList = new ArrayList<ExamEntity>();

	@Override
	public void initLayout() {
		setContentView(R.layout.task_list_activity);
	}

	@Override
	public void initData() {
		loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
	}

	@Override
	public void initWidget() {
		initTitleBar();
		initViews();
		loadExams(false);
	}

	private void initTitleBar() {
		TitleBarHelper.createExamTitle(this);
	}

	/**
	 * isRefresh true skips the loading dialog; both pull gestures and the empty-state retry pass
	 * true. Without a logged-in user nothing is requested.
	 */
	private void loadExams(boolean isRefresh) {
		if (loginUser == null) {
			return;
		}
		if (!isRefresh) {
			showDefaultLoading();
		}
		TeacherApi.getExamIndex(this, loginUser.getUser_info().getId(), loginUser.getUser_info().getIs_foreman(),
				loginUser.getUser_info().getCg_id());

	}

	private void initViews() {
		initRefresh();
		initList();
	}

	private void initRefresh() {
		// Pulling in either direction reloads the whole list with the same request; pulling up
		// does not load a further page.
		refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadExams(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadExams(true);
			}
		});
	}

	private void initList() {
		adapter = new BaseItemAdapter<ExamEntity>(this, examList, R.layout.exam_list_item) {
			@Override
			public void convert(ViewHolder holder, int position, ExamEntity item) {
				holder.setText(R.id.exam_item_title, item.getTitle());
				holder.setText(R.id.exam_item_class, item.getRemark());
				// exam_time holds seconds; times 1000 gives milliseconds.
				holder.setText(R.id.exam_item_time,
						DateUtil.formatDate(Long.valueOf(item.getExam_time()) * 1000));
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position indexes examList directly.
				ExamEntity entity = examList.get(position);
				// Type "1" opens ExamDetailActivity and any other type opens
				// ExamDetailAllActivity. Both get the exam under "examEntity", the key
				// ExamDetailAllActivity reads in initData.
				if(entity.getType().equals("1")){
					Intent intent = new Intent(context, ExamDetailActivity.class);
					intent.putExtra("examEntity", entity);
					startActivity(intent);
				}else{
					Intent intent = new Intent(context, ExamDetailAllActivity.class);
					intent.putExtra("examEntity", entity);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onMessageResult(String status, int requestCode, String msg, Object obj) {
		hideLoading();
		// Runs for every reply so the pull indicator stops even for other request codes.
		refreshLayout.onRefreshComplete();
		switch (requestCode) {
		case 520:
			// Clearing first means a failed reply shows the empty state.
			examList.clear();
			if ("200".equals(status)) {
				if (obj != null) {
					examList = (ArrayList<ExamEntity>) obj;
					if (examList != null && examList.size() > 0) {
						adapter.setItems(examList);
					}
				}
			} else {
				if (!StringUtils.isEmpty(msg)) {
					ToastUtils.show(msg);
				}
			}
			updateEmptyState();
			break;
		default:
			break;
		}
	}

	/**
	 * Hides or shows the whole refresh layout. With no network a tap opens the settings; otherwise
	 * a tap reloads without the loading dialog.
	 */
	private void updateEmptyState() {
		if (examList != null && examList.size() > 0) {
			refreshLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else {
			refreshLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);

			if (!NetworkUtil.isNetworkConnected(context)) {
				emptyLayout.setErrorType(1);
				emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SystemHelper.openSettings(activity);
					}
				});
			} else {
				emptyLayout.setErrorType(3);
				emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
				emptyLayout.setErrorMessage(getString(R.string.empty_no_exam_score_info));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadExams(true);
					}
				});
			}
		}
	}

}
