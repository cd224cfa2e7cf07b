/*
 * Lists the signed-in teacher's leave requests and reloads them from the server. initData reads
 * the saved login. initWidget sets up the pull-to-refresh view and the adapter, then starts the
 * first load. The reply comes back through onMessageResult under action 531, which replaces the
 * list and then switches between the list and the empty layout. A leave-approve broadcast, a pull
 * in either direction and a tap on the empty layout all run the same full reload, so nothing is
 * paged or appended, and loadLeaves does nothing until a login has been read.
 */
package com.talravio.school.activity.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LeaveEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;

import java.util.ArrayList;

public class LeaveListFragment2 extends BaseFragment {


    @ViewInject(id = R.id.leave_list_scrollview)
    private PullToRefreshScrollView leaveScrollView;
    @ViewInject(id = R.id.leave_list_listview)
    private IListView leaveListView;
    @ViewInject(id = R.id.leave_list_emptylayout)
    private EmptyLayout emptyLayout;

    /**
     * Built over leaves in setupAdapter; onMessageResult hands it each new list through setItems.
     */
    private BaseItemAdapter<LeaveEntity> leaveAdapter;

    private LoginBean loginBean;
    /**
     * Holds the rows the adapter shows, and item clicks look up positions in it, so it has to stay
     * the same list the adapter was last given. onMessageResult clears it and may then point it at
     * the server's list.
     */
    private ArrayList<LeaveEntity> leaves = new ArrayList<LeaveEntity>();

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leave_list_fragment, container, false);
    }

    /**
     * Reloads with the loading dialog when a leave is approved elsewhere. The filter registered
     * below admits only this action, so every broadcast received here takes this case.
     */
    BroadcastReceiver approveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "com.talravio.school.teacher.leave.approve":
                    loadLeaves(false);
                    break;
            }
        }
    };

    @Override
    protected void registerBroadcast() {
        super.registerBroadcast();
        IntentFilter filer = new IntentFilter();
        filer.addAction("com.talravio.school.teacher.leave.approve");

        // Registered on the host activity, so unRegisterBroadcast must unregister from that same
        // activity.
        mActivity.registerReceiver(approveReceiver, filer);

    }

    @Override
    protected void unRegisterBroadcast() {
        super.unRegisterBroadcast();
        if (approveReceiver != null) {
            mActivity.unregisterReceiver(approveReceiver);
        }
    }


    @Override
    public void initData() {
        // Null when no user is stored under this key; every later loadLeaves call then does
        // nothing.
        loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    @Override
    protected void initWidget(View parentView) {
        initList();

        loadLeaves(false);

    }

    /**
     * The flag only decides whether the loading dialog appears: a pull already shows its own
     * header, so only non-pull loads show the dialog. Every caller sends the same request, the
     * user id plus the fixed "1", and the reply arrives in onMessageResult.
     */
    private void loadLeaves(boolean isPulltoReresh) {
        if (loginBean != null) {
            if (!isPulltoReresh) {
                showDefaultLoading();
            }
            TeacherApi.getTeacherLeaves(LeaveListFragment2.this, loginBean.getUser_info().getId(), "1");
        }
    }

    private void initList() {
        setupRefresh();
        setupAdapter();
    }

    private void setupRefresh() {
        // Both pull directions are enabled, but both handlers below run the same full reload, so
        // pulling up refreshes the list rather than adding older rows.
        leaveScrollView.setMode(PullToRefreshBase.Mode.BOTH);
        leaveScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 下拉刷新
                loadLeaves(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadLeaves(true);
            }

        });
    }

    private void setupAdapter() {
        // convert binds one row per call and sets every view it touches on every call, because the
        // list reuses row views.
        leaveAdapter = new BaseItemAdapter<LeaveEntity>(mContext, leaves, R.layout.leave_list_item) {

            @Override
            public void convert(ViewHolder helper, int position, LeaveEntity item) {

                ImageView headImageView = (ImageView) helper.findView(R.id.leave_item_headimage);
                ImageLoader2.display(item.getImage(), headImageView, R.drawable.pub_head_icon, R.drawable.pub_head_icon);
                helper.setText(R.id.leave_item_name, item.getName());

                // Only a type of "1" gets the first label; any other value, for example "2", gets
                // the second.
                helper.setText(R.id.leave_item_type, item.getType().equals("1") ? "事假" : "病假");
                // Each time string is parsed with Long.valueOf and scaled by 1000 before
                // formatting, so "1500" becomes 1500000. A value that is not a number makes
                // Long.valueOf throw NumberFormatException.
                helper.setText(R.id.leave_item_create_time, DateUtil.formatChineseDate(Long.valueOf(item.getCreatedtime()) * 1000));
                helper.setText(R.id.leave_item_start_time, DateUtil.formatChineseDate(Long.valueOf(item.getStart_time()) * 1000));
                helper.setText(R.id.leave_item_finish_time, DateUtil.formatChineseDate(Long.valueOf(item.getEnd_time()) * 1000));

                TextView statusTV = (TextView) helper.findView(R.id.leave_item_status);

                // Status "1" hides the label, "2" shows the agreed text in blue, and any other
                // value shows the refused text in red. Visibility is set on both branches so that
                // a reused row never keeps an earlier row's label.
                if (item.getStatus().equals("1")) {
                    statusTV.setVisibility(View.GONE);

                } else {
                    statusTV.setVisibility(View.VISIBLE);
                    if (item.getStatus().equals("2")) {//审核通过
                        statusTV.setText(getString(R.string.leave_status_agreed));
                        statusTV.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
                    } else {//审核不通过
                        statusTV.setText(getString(R.string.leave_status_refused));
                        statusTV.setTextColor(ContextCompat.getColor(context, R.color.red_custom));
                    }
                }
            }

        };

        leaveListView.setAdapter(leaveAdapter);

        leaveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent(mContext, LeaveDetailActivity.class);
                // The entity goes to LeaveDetailActivity as an extra, so LeaveEntity has to be a
                // type putExtra accepts. The position indexes leaves, which has to match the list
                // the adapter shows.
                intent.putExtra("LeaveEntity", leaves.get(position));
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onMessageResult(String status, int action, String rspMsg, Object responseData) {
        // These two calls run before the switch so that every response, whatever its action,
        // closes the loading dialog and the pull header.
        hideLoading();
        leaveScrollView.onRefreshComplete();

        switch (action) {
            // Clearing first means that a failed reply, or a null one, leaves leaves empty, so
            // updateEmptyView shows the empty layout instead of the old rows.
            case 531:
                leaves.clear();
                if ("200".equals(status)) {
                    if (responseData != null) {
                        // An unchecked cast: the reply for this action is taken to be a list of
                        // LeaveEntity. From here on, leaves refers to the server's list instead of
                        // the earlier one.
                        leaves = (ArrayList<LeaveEntity>) responseData;
                        if (leaves != null) {
                            leaveAdapter.setItems(leaves);
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(rspMsg)) {
                        ToastUtils.show(rspMsg);
                    }
                }
                // Runs after both success and failure, so the visible state always follows the
                // current contents of leaves.
                updateEmptyView();
                break;
        }
    }

    private void updateEmptyView() {
        // With at least one row, the pull scroll view is shown. Otherwise the empty layout is
        // shown, and its content depends on connectivity at this moment.
        if (leaves != null && leaves.size() > 0) {
            leaveScrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            leaveScrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Offline, the empty layout shows the network message and a tap opens the system
            // settings. Online with no rows, it shows the no-data message and a tap reloads with
            // the dialog through loadLeaves(false).
            if (!NetworkUtil.isNetworkConnected(mContext)) {// 没网络
                emptyLayout.setErrorType(1);
                emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout
                        .setOnLayoutClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                SystemHelper.openSettings(LeaveListFragment2.this.mActivity);
                            }
                        });
            } else {// 数据为空
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                emptyLayout.setErrorMessage(getString(R.string.empty_no_approve_info));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout
                        .setOnLayoutClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                loadLeaves(false);
                            }
                        });
            }
        }
    }
}
