/*
 * Shows one leave request passed in under "LeaveEntity" and lets the teacher agree to it or refuse
 * it. Either button sends updateLeaveStatus for the entity's id. A "200" reply for code 533 or 534
 * shows the approval toast, broadcasts "com.talravio.school.teacher.leave.approve" and closes the
 * screen. Any other status shows the server message if there is one.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LeaveEntity;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.TitleBarHelper;

public class LeaveDetailActivity extends BaseActivity {

	@ViewInject(id = R.id.leave_detail_name)
	private TextView nameView;
	@ViewInject(id = R.id.leave_detail_type)
	private TextView typeView;
	@ViewInject(id = R.id.leave_detail_start_time)
	private TextView startTimeView;
	@ViewInject(id = R.id.leave_detail_finish_time)
	private TextView finishTimeView;
	@ViewInject(id = R.id.leave_detail_num)
	private TextView numView;
	@ViewInject(id = R.id.leave_detail_reason)
	private TextView reasonView;
	@ViewInject(id = R.id.leave_detail_agree_ll, click = true)
	private LinearLayout agreeLayout;
	@ViewInject(id = R.id.leave_detail_refuse_ll, click = true)
	private LinearLayout refuseLayout;

	private LeaveEntity leaveEntity;

	@Override
	public void initLayout() {
		setContentView(R.layout.leave_detail_activity);
	}

	@Override
	public void initData() {
		leaveEntity = (LeaveEntity) getIntent().getSerializableExtra("LeaveEntity");
	}

	@Override
	public void initWidget() {
		initTitleBar();
		bindData();
		bindListeners();
	}

	private void bindListeners() {
		refuseLayout.setOnClickListener(this);
		agreeLayout.setOnClickListener(this);
	}

	private void initTitleBar() {
		TitleBarHelper.createLeaveDetailTitle(this);
	}

	private void bindData() {
		if (leaveEntity != null) {
			nameView.setText(leaveEntity.getName());
			// Type "1" shows the affairs label; any other value shows the sick label.
			if (leaveEntity.getType().equals("1")) {
				typeView.setText(getString(R.string.add_leave_type_affairs));
			} else {
				typeView.setText(getString(R.string.add_leave_type_sick));
			}
			// Start and end times are in seconds; times 1000 gives milliseconds. A non-numeric
			// value throws here.
			startTimeView.setText(DateUtil.formatChineseDate(Long.valueOf(leaveEntity.getStart_time()) * 1000));
			finishTimeView.setText(DateUtil.formatChineseDate(Long.valueOf(leaveEntity.getEnd_time()) * 1000));
			numView.setText(leaveEntity.getDay());
			reasonView.setText(leaveEntity.getRemark());
		}
	}

	@Override
	public void widgetClick(View v) {
		// Refuse sends status "0" and agree sends "2". Without an entity from the intent, neither
		// button sends anything.
		switch (v.getId()) {
		case R.id.leave_detail_refuse_ll:
			if (leaveEntity != null) {
				showDefaultLoading();
				TeacherApi.updateLeaveStatus(this, leaveEntity.getId(), "0");
			}
			break;
		case R.id.leave_detail_agree_ll:
			if (leaveEntity != null) {
				showDefaultLoading();
				TeacherApi.updateLeaveStatus(this, leaveEntity.getId(), "2");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onMessageResult(String status, int requestCode, String msg, Object obj) {
		hideLoading();
		switch (requestCode) {
		// Both reply codes are handled the same way, with the same success toast.
		case 533:
			if ("200".equals(status)) {
				ToastUtils.show(getString(R.string.leave_detail_toast_approve_succeed));
				sendBroadcast(new Intent("com.talravio.school.teacher.leave.approve"));
				finish();
			} else {
				if (!StringUtils.isEmpty(msg)) {
					ToastUtils.show(msg);
				}
			}
			break;
		case 534:
			if ("200".equals(status)) {
				ToastUtils.show(getString(R.string.leave_detail_toast_approve_succeed));
				sendBroadcast(new Intent("com.talravio.school.teacher.leave.approve"));
				finish();
			} else {
				if (!StringUtils.isEmpty(msg)) {
					ToastUtils.show(msg);
				}
			}
			break;
		default:
			break;
		}
	}

}
