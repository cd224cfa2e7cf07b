/*
 * Shows the teacher's notification feed for a chosen date and merges each server reply into it.
 * initData reads the login and its school-notify flag. initWidget sizes the banner, sets up the
 * pull view and the adapter, and makes the first full load. Later loads come from setQueryDate,
 * the two pulls or a tap on the empty layout. Each pull handler records the kind of load in
 * loadDirection, so that onMessageResult, on action 516, can put the reply before the list, after
 * it or in its place, and the field goes back to 0 after every such reply. A broadcast rereads the
 * flag and empties the list when the flag is not 1.
 */
package com.talravio.school.activity.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.activity.parents.NotifyDetailActivity;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.AwardEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the teacher's notifications, paged by item id. Pulling down asks for items newer than the
 * first id, and pulling up asks for items after the last id. queryDate is sent with every request.
 */
public class TeacherNotifySchoolFragment extends BaseFragment {

    @ViewInject(id = R.id.teacher_notify_school_scrollview)
    private PullToRefreshScrollView scrollView;
    @ViewInject(id = R.id.teacher_notify_school_listview)
    private IListView listView;
    @ViewInject(id = R.id.teacher_notify_school_emptylayout)
    private EmptyLayout emptyLayout;
    @ViewInject(id = R.id.teacher_notify_school_top_bg_iv)
    private ImageView topImage;

    /**
     * Parsed from the user's is_school_notify string and starts at 1. An empty flag keeps the
     * current value, and only the broadcast acts on it.
     */
    private int notifyState = 1;
    private BaseItemAdapter<AwardEntity> notifyAdapter;
    /**
     * The adapter is built over this list. The pull handlers read its first and last ids, and
     * onMessageResult adds to it or replaces it.
     */
    private List<AwardEntity> notifyList = new ArrayList<AwardEntity>();

    /**
     * This stays false until the views exist, so setQueryDate does not start a load before setup.
     */
    private boolean widgetReady = false;

    /**
     * Set by each pull handler just before its request and read when the reply arrives. Loads
     * started in any other way leave it at 0, so their reply replaces the list.
     */
    private int loadDirection = 0;//0全部加载1刷新2上拉加载更多
    /**
     * Null until setQueryDate is called; it is sent unchanged with every request, including pulls.
     */
    private String queryDate;

    private LoginBean loginBean;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_notify_school, container, false);
    }

    /**
     * Rereads the stored login instead of using the cached one, so a changed flag takes effect.
     * Integer.valueOf throws NumberFormatException if the flag is not a number. No reload happens
     * here.
     */
    BroadcastReceiver notifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "com.talravio.school.teacher.notify.school.broadcast":

                    loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
                    if (loginBean != null && !StringUtils.isEmpty(loginBean.getUser_info().getIs_school_notify())) {
                        notifyState = Integer.valueOf(loginBean.getUser_info().getIs_school_notify());
                    }

                    // A flag of "0" gives notifyState 0, so the list is cleared and
                    // updateEmptyView shows the empty layout. A flag of "1" keeps the rows and
                    // only refreshes the visibility.
                    if (notifyState != 1) {
                        notifyList.clear();
                    }
                    updateEmptyView();
                    break;
            }
        }
    };

    @Override
    protected void registerBroadcast() {
        super.registerBroadcast();
        IntentFilter filer = new IntentFilter();
        filer.addAction("com.talravio.school.teacher.notify.school.broadcast");

        mActivity.registerReceiver(notifyReceiver, filer);

    }

    @Override
    protected void unRegisterBroadcast() {
        super.unRegisterBroadcast();
        if (notifyReceiver != null) {
            mActivity.unregisterReceiver(notifyReceiver);
        }
    }


    @Override
    protected void initData() {

        loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        if (loginBean != null && !StringUtils.isEmpty(loginBean.getUser_info().getIs_school_notify())) {
            // Same parsing as the receiver: an empty flag leaves notifyState at its starting value
            // of 1.
            notifyState = Integer.valueOf(loginBean.getUser_info().getIs_school_notify());
        }
    }

    @Override
    protected void initWidget(View parentView) {
        initRequestManager();

        setupViews();

        // A queryDate set before this point is used by this first load.
        loadNotifies(null, null);

        // This is set only after the first load. A setQueryDate call made earlier therefore does not
        // load twice.
        widgetReady = true;
    }

    private void initRequestManager() {
    }

    public void loadNotifies(String firstId, String lastId) {

        // Without a login no request is sent, so no reply will reach onMessageResult. The error
        // branch therefore updates the empty view and ends any pull itself.
        if (loginBean != null) {
            // Unlike the leave list, this fragment shows the loading dialog for pulls as well.
            showDefaultLoading();
            // Both ids are null for a full load, and a pull sets one of them. When the list is
            // empty, a pull sends "" in place of an id.
            TeacherApi.getTeacherNotifications(this, loginBean.getUser_info().getId(), queryDate, firstId, lastId);
        } else {
            ToastUtils.show(getString(R.string.login_account_error));
            updateEmptyView();
            scrollView.onRefreshComplete();

        }
    }

    /**
     * Called before initWidget, it only stores the date for the first load; called afterwards, it
     * reloads at once. loadDirection is 0 between replies, so that reply replaces the list.
     */
    public void setQueryDate(String queryDate) {
        this.queryDate = queryDate;
        if (widgetReady) {
            loadNotifies(null, null);
        }
    }

    private void setupViews() {
        setupTopImage();
        setupRefresh();
        setupAdapter();
    }

    private void setupTopImage() {
        int width = ScreenUtils.getScreenWidth(mContext);
        // Multiplying before dividing keeps precision with integer math: a width of 1080 gives
        // 250*1080/750 = 360, whereas 250*(1080/750) would give 250.
        int height = 250 * width / 750;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        topImage.setLayoutParams(params);
    }

    private void setupRefresh() {
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 下拉刷新
                loadDirection = 1;
                // An empty list sends "" as firstId, which still starts a request.
                String firstId = "";
                if (notifyList != null && notifyList.size() > 0) {
                    firstId = notifyList.get(0).getId();
                }
                loadNotifies(firstId, null);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // 上拉加载更多
                loadDirection = 2;
                String lastId = "";
                if (notifyList != null && notifyList.size() > 0) {
                    // The last row's id marks where the next older page starts; an empty list
                    // sends "" instead.
                    lastId = notifyList.get(notifyList.size() - 1).getId();
                }

                loadNotifies(null, lastId);
            }

        });
    }

    private void setupAdapter() {

        notifyAdapter = new BaseItemAdapter<AwardEntity>(mContext, notifyList, R.layout.notify_school_list_item) {

            @Override
            public void convert(ViewHolder helper, int position, final AwardEntity item) {

                TextView timeTV = (TextView) helper.findView(R.id.notify_all_item_time_tv);
                TextView typeTV = (TextView) helper.findView(R.id.notify_all_item_type_tv);
                ImageView typeIV = (ImageView) helper.findView(R.id.notify_all_item_type_iv);
                final TextView clickTV = (TextView) helper.findView(R.id.notify_all_item_click_tv);
                final TextView remarkTV = (TextView) helper.findView(R.id.notify_all_item_remark_tv);

                // 获取时间
                String createdDate = DateUtil.formatChineseDate(Long.valueOf(item.getCreatedtime()) * 1000);

                // The date is shown on the first row and on any row whose date differs from the
                // row above it, in whatever order the rows are bound.
                if (position == 0 // 列表第一条
                        || !DateUtil.formatChineseDate(Long.valueOf(getItem(position - 1).getCreatedtime()) * 1000).equals(createdDate)) {
                    // Rows dated D1, D1, D2 show the date on rows 0 and 2 and hide it on row 1,
                    // because the visibility depends only on the adjacent item, not on the binding
                    // order.
                    timeTV.setVisibility(View.VISIBLE);
                } else {
                    timeTV.setVisibility(View.GONE);
                }

                timeTV.setText(createdDate);

                remarkTV.setText(item.getRemark());
                // A reused row drops the five-line cut of the school notice it held before.
                remarkTV.setMaxLines(Integer.MAX_VALUE);
                // Types "1", "3" and "4" each set clickTV's visibility, text and listener
                // themselves, because rows are reused.
                if (item.getType().equals("1")) {// 学校通知
                    typeTV.setText(getString(R.string.notify_type_school));
                    typeIV.setImageResource(R.drawable.notify_scholl_icon);

                    // INVISIBLE hides the link but keeps its space, and it is shown only if the
                    // posted check finds five or more lines.
                    clickTV.setVisibility(View.INVISIBLE);
                    // getLineCount is only meaningful once the TextView has been laid out, so the
                    // check is posted to run after layout. For example, a remark that wraps to 7
                    // lines is cut to 5 and gets a link that opens the full text, while one of 4
                    // lines stays whole with the link hidden.
                    remarkTV.post(new Runnable() {
                        @Override
                        public void run() {
                            int lineCount = remarkTV.getLineCount();
                            if (lineCount >= 5) {
                                remarkTV.setMaxLines(5);
                                clickTV.setVisibility(View.VISIBLE);
                                clickTV.setText(getString(R.string.notify_detail));

                                clickTV.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The full remark travels as the "content" extra, so the
                                        // detail screen can show what the five-line cut hid.
                                        startActivity(new Intent(context, NotifyDetailActivity.class).putExtra("content", item.getRemark()));
                                    }
                                });
                            }
                        }
                    });
                } else if (item.getType().equals("3")) {// 系统升级
                    typeTV.setText(getString(R.string.notify_type_system));
                    typeIV.setImageResource(R.drawable.notify_system_icon);

                    clickTV.setVisibility(View.VISIBLE);
                    clickTV.setText(getString(R.string.notify_click_upgrade));
                    clickTV.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // This link only shows a toast; it starts no other work.
                            ToastUtils.show("正在后台升级...");
                        }
                    });

                } else if (item.getType().equals("4")) {// 审批提醒

                    typeTV.setText(getString(R.string.notify_type_approve));
                    typeIV.setImageResource(R.drawable.notify_approval_icon);

                    clickTV.setVisibility(View.VISIBLE);

                    // Only an is_process of "0" gets the link to the leave list. A null value or
                    // any other value shows the handled text.
                    if (item.getIs_process() != null && item.getIs_process().equals("0")) {//未处理
                        clickTV.setText(getString(R.string.notify_go_to_manage));
                        clickTV.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(mActivity, LeaveListActivity.class));
                            }
                        });
                    } else {
                        clickTV.setText(getString(R.string.notify_managed));
                        // Clearing the listener stops a reused row from keeping the link of an
                        // unhandled approval it showed before.
                        clickTV.setOnClickListener(null);
                    }
                }
            }

        };

        listView.setAdapter(notifyAdapter);
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onMessageResult(String status, int action, String rspMsg, Object responseData) {

        // Every response, whatever its action, closes the loading dialog and the pull header.
        hideLoading();
        scrollView.onRefreshComplete();
        switch (action) {

            case 516:

                // A non-200 reply leaves the list unchanged and shows the server message, if one
                // was sent.
                if ("200".equals(status)) {
                    List<AwardEntity> list = (ArrayList<AwardEntity>) responseData;
                    if (notifyList != null) {
                        // With the list [C, D], a pull-down reply [A, B] gives [A, B, C, D], and a
                        // pull-up reply [E, F] gives [C, D, E, F]. A null reply leaves the list as
                        // it was in both cases.
                        if (loadDirection == 1) {// 下拉刷新
                            if (list != null) {
                                notifyList.addAll(0, list);
                            }
                        } else if (loadDirection == 2) {// 上拉加载更多
                            if (list != null) {
                                notifyList.addAll(notifyList.size(), list);
                            }
                        } else {
                            // For a full load, the list is cleared first, so a null reply leaves
                            // it empty rather than stale.
                            notifyList.clear();
                            if (list != null) {
                                // notifyList now refers to the reply's own list; the adapter
                                // receives it through setItems below.
                                notifyList = list;
                            }
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(rspMsg)) {
                        ToastUtils.show(rspMsg);
                    }
                }

                // Runs on failure too, handing the adapter the current list again before the
                // visibility is updated.
                notifyAdapter.setItems(notifyList);
                updateEmptyView();

                // Reset so that the next load not started by a pull replaces the list.
                loadDirection = 0;

                break;
        }
    }

    private void updateEmptyView() {
        // Unlike the leave list, this hides listView itself and not the pull scroll view.
        if (notifyList != null && notifyList.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Offline, a tap on the empty layout opens the system settings. Online with no rows,
            // it shows the no-data message and a tap runs a full load.
            if (!NetworkUtil.isNetworkConnected(mContext)) {// 没网络
                emptyLayout.setErrorType(1);
                emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout
                        .setOnLayoutClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                SystemHelper.openSettings(TeacherNotifySchoolFragment.this.mActivity);
                            }
                        });
            } else {// 数据为空
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                emptyLayout.setErrorMessage(getString(R.string.nofity_school_no_data));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout
                        .setOnLayoutClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                loadNotifies(null, null);
                            }
                        });
            }
        }
    }
}
