/*
 * Shows the logged-in teacher's leave requests in a pull-to-refresh list, and shows an empty view
 * instead when there are none. initData reads the login user, then initWidget wires the refresh
 * listener and the adapter before the first load, so the adapter already exists when a reply is
 * handled. Every load goes through TeacherApi with this fragment passed in. On a successful reply,
 * onMessageResult replaces leaveList with the returned rows and hands them to the adapter.
 * updateEmptyState then chooses between the list and the empty layout by looking at that same
 * field.
 */
package com.talravio.school.activity.teacher;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.entity.LeaveEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;

import java.util.ArrayList;

/**
 * @功能描述: 请假列表
 *
 */

public class LeaveListFragment extends BaseFragment {
    /**
     * Both pull directions are enabled on this view, and its refresh indicator is completed for
     * every incoming message in onMessageResult.
     */
    @ViewInject(id = R.id.leave_list_scrollview)
    private PullToRefreshScrollView leaveScrollView;

    // listview
    @ViewInject(id = R.id.leave_list_listview)
    private IListView leaveListView;

    // 空白视图控件
    @ViewInject(id = R.id.leave_list_emptylayout)
    private EmptyLayout emptyLayout;

    // 数据
    private LoginBean loginUser;
    private BaseItemAdapter<LeaveEntity> leaveAdapter;
    /**
     * Starts empty and is handed to the adapter. A successful reply replaces this reference, and
     * updateEmptyState reads it, so after a failed reply the previous rows stay on screen and
     * decide the empty state.
     */
    private ArrayList<LeaveEntity> leaveList  = new ArrayList<>();

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leave_list_fragment, container, false);
    }

    @Override
    public void initData() {
        // Without a stored user this stays null, and loadLeaves then sends nothing, so neither the
        // list nor the empty view is updated.
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    @Override
    protected void initWidget(View parentView) {
        // 初始化刷新控件参数
        initList();

        //加载请假列表
        loadLeaves(false);
    }

    /**
     * 加载请假列表
     *
     * @param isRefreshed 标记是下拉还是第一次进入
     */
    private void loadLeaves(boolean isRefreshed) {
        if (loginUser != null) {
            // The full-screen loading indicator appears only on first entry or on a retry from the
            // empty view, because a pull already shows the refresh header.
            if (!isRefreshed) {
                showDefaultLoading();
            }
            // onMessageResult acts only on action 532, where the returned rows replace the list.
            TeacherApi.getTeacherLeaves(LeaveListFragment.this, loginUser.getUser_info().getId(), "2");
        }
    }

    /**
     * 初始化刷新控件参数
     */
    private void initList() {
        setupRefresh();
        // 为适配器绑定数据
        setupAdapter();
    }

    /**
     * 初始化下拉刷新信息
     */
    private void setupRefresh() {
        // 设置上下拉
        leaveScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        // Pull-down and pull-up both reload the whole list the same way; neither one pages nor
        // appends.
        leaveScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadLeaves(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadLeaves(true);
            }
        });
    }

    /**
     * 为适配器绑定数据
     */
    private void setupAdapter() {
        /*
         * adapter绑定
         */
        leaveAdapter = new BaseItemAdapter<LeaveEntity>(mContext, leaveList, R.layout.leave_list_item) {
            @Override
            public void convert(ViewHolder holder, int position, LeaveEntity item) {
                ImageView headimage = (ImageView) holder.findView(R.id.leave_item_headimage);
                ImageLoader2.display(item.getImage(), headimage, R.drawable.pub_head_icon, R.drawable.pub_head_icon);

                holder.setText(R.id.leave_item_name, item.getName());

                // Type "1" shows the first label, and every other type value shows the second.
                holder.setText(R.id.leave_item_type,(item.getType().equals("1") ? "事假" : "病假"));

                // Times arrive as counts of seconds in strings and are scaled to milliseconds
                // before formatting; for example, "1500000000" becomes 1500000000000 ms.
                holder.setText(R.id.leave_item_create_time, DateUtil.formatDateTime(Long.valueOf(item.getCreatedtime()) * 1000));
                holder.setText(R.id.leave_item_start_time, DateUtil.formatDate(Long.valueOf(item.getStart_time()) * 1000));
                holder.setText(R.id.leave_item_finish_time, DateUtil.formatDate(Long.valueOf(item.getEnd_time()) * 1000));

                TextView leave_status = (TextView) holder.findView(R.id.leave_item_status);
                // Status "1" hides the badge, "2" shows the agreed text in blue, and any other
                // value shows the refused text in red. Visibility is set on both branches because
                // a reused row may still have its badge shown.
                if (item.getStatus().equals("1")) {//未审核
                    leave_status.setVisibility(View.GONE);
                } else {//已审核 ；//未同意
                    leave_status.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("2")) {//已经同意
                        leave_status.setText(getString(R.string.leave_status_agreed));//已同意
                        leave_status.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
                    } else {//未同意
                        leave_status.setText(getString(R.string.leave_status_refused));//已拒绝
                        leave_status.setTextColor(ContextCompat.getColor(context, R.color.red_custom));
                    }
                }
            }
        };
        leaveListView.setAdapter(leaveAdapter);
    }

    @Override
    protected void onMessageResult(String status, int action, String msg, Object result) {
        // 隐藏进度框
        hideLoading();
        // 隐藏下拉刷新
        leaveScrollView.onRefreshComplete();
        switch (action) {
            case 532:
                if ("200".equals(status)) {
                    if (result != null) {
                        // The unchecked cast assumes the request delivers an ArrayList of
                        // LeaveEntity. The field is reassigned so that updateEmptyState judges the
                        // new rows.
                        leaveList = (ArrayList<LeaveEntity>) result;
                        if (leaveList != null) {
                            leaveAdapter.setItems(leaveList);
                        }
                    }
                } else {
                    // On failure, a message is shown only when it is non-empty, and the list keeps
                    // whatever rows it already had.
                    if(!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }
                //展示空界面
                updateEmptyState();
                break;
        }
    }

    /**
     * Shows the scroll view when rows exist. Otherwise it shows the empty layout and sets its tap
     * action each time: with no network the tap opens system settings, and with a network it
     * retries the load with the full loading indicator.
     */
    private void updateEmptyState(){
        if (leaveList != null && leaveList.size() > 0) {
            leaveScrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            // 初始化没有数据时的页面
            leaveScrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // 处理点击
            if (!NetworkUtil.isNetworkAvailable(mContext)) {
                // 网络不可用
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
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                emptyLayout.setErrorMessage(getString(R.string.empty_no_leave_info));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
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
