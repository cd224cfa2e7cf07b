/*
 * Shows a parent the awards their bound child received, grouped into one row per day, with total
 * and today's star counts above the list. A host calls setStudent with a student and date. Once
 * the view is ready, loadData sends PatriarchApi.getAwardSum, and the reply reaches
 * onMessageResult, which refills the three lists, updates the counts, groups awards by day,
 * rebinds the adapter and switches between list and empty layout. Two broadcasts re-read the
 * signed-in user's award-notify setting or forward a bind-child request to bindCallback. The
 * viewReady flag keeps requests and view updates from running before initWidget has bound the
 * widgets.
 */
package com.talravio.school.activity.parents;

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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.callback.BindChildCallback;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.AwardEntity;
import com.talravio.school.entity.AwardSumEntity;
import com.talravio.school.entity.GrowAward;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.NotifyEntity;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 学生奖励--通知
 */
public class ParentsNotifyAwardFragment extends BaseFragment {

    @ViewInject(id = R.id.parents_notify_award_scrollview)
    private PullToRefreshScrollView scrollView;

    @ViewInject(id = R.id.parents_notify_award_listview)
    private IListView listView;

    @ViewInject(id = R.id.parents_notify_award_sum_starts_tv)
    private TextView sumStartsTv;

    @ViewInject(id = R.id.parents_notify_award_today_starts_tv)
    private TextView todayStartsTv;

    @ViewInject(id = R.id.parents_notify_award_emptylayout)
    private EmptyLayout emptyLayout;

    @ViewInject(id = R.id.parents_notify_award_top_ll)
    private LinearLayout topLayout;

    private StudentEntity student;
    private LoginBean loginUser;
    private BaseItemAdapter<NotifyEntity> awardAdapter;
    private String awardDate;
    private BindChildCallback bindCallback;
    /**
     * Raw award list from the latest summary reply; onMessageResult may replace it with the
     * reply's own list object.
     */
    private List<AwardEntity> awardList = new ArrayList<AwardEntity>();
    /**
     * Day groups built by groupAwardsByDate; the same list object is handed to awardAdapter, so it
     * is only cleared and refilled, never reassigned.
     */
    private List<NotifyEntity> notifyList = new ArrayList<NotifyEntity>();
    /**
     * Summary entries from the reply; only the first entry is read for the star counts.
     */
    private List<GrowAward> awardSumList = new ArrayList<GrowAward>();

    // 接收绑定孩子广播，刷新数据用
    private static final String BIND_CHILD_BROADCAST = "com.talravio.school.parents.bind.child.broadcast";

    /**
     * Sent when the award-notify setting may have changed; the receiver re-reads the stored user
     * on this action.
     */
    private static final String PARENTS_NOTIFY_AWARD_BROADCAST = "com.talravio.school.parents.notify.award.broadcast";
    /**
     * Defaults to 1, the only value that keeps the shown awards when the award-notify broadcast
     * arrives.
     */
    private int awardNotifyState = 1;
    /**
     * view是否已经加载完成
     */
    private boolean viewReady = false;

    @Override
    protected View inflaterView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        return mInflater.inflate(R.layout.fragment_parents_notify_award, container, false);
    }

    @Override
    protected void registerBroadcast() {
        super.registerBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PARENTS_NOTIFY_AWARD_BROADCAST);
        intentFilter.addAction(BIND_CHILD_BROADCAST);
        // Both actions go to the one receiver, which tells them apart by action string.
        mActivity.registerReceiver(receiver, intentFilter);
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
        // The user is read from the stored user info under the key APP_USER_KEY; a missing entry
        // leaves loginUser null, and loadData then shows a login error.
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        Bundle b = getArguments();
        if (b != null) {
        }
        // Integer.valueOf throws NumberFormatException if the stored setting is non-empty but not
        // a number.
        if (loginUser != null && !StringUtils.isEmpty(loginUser.getIs_award_notify())) {
            awardNotifyState = Integer.valueOf(loginUser.getIs_award_notify());
        }
    }

    @Override
    protected void initWidget(View parentView) {
        initViews();
        // student is non-null here only if setStudent ran before the view was built; otherwise
        // loadData asks bindCallback to bind a child.
        loadData(true);
        // Set after the first loadData, so a setStudent call from then on reloads at once instead
        // of only storing the student.
        viewReady = true;
    }

    private void requestGrowIndex() {
        if(student!=null) {
            // Sent only from setStudent once the view is ready; its reply code is not handled in
            // onMessageResult, so it changes nothing on this screen.
            PatriarchApi.getGrowIndex(this, student.getId());
        }
    }

    /**
     * Three outcomes: with a user and student, a summary request is sent; with a user but no
     * student, the host is asked to bind a child; with no user, a login error is shown.
     */
    private void loadData(boolean showDialog) {
        boolean isRequested = false;
        if (loginUser != null) {
            if (student != null) {
                if (showDialog) {
                    showDefaultLoading();
                }
                isRequested = true;
                PatriarchApi.getAwardSum(this, student.getId(), awardDate);
            } else {
                if (bindCallback != null) {
                    bindCallback.onBindChild();
                }
            }
        } else {
            ToastUtils.show(getString(R.string.login_account_error));
            updateEmptyView();
        }
        // When nothing was sent no reply will arrive, so the pull indicator is stopped and the
        // empty view refreshed here.
        if(!isRequested) {
            scrollView.onRefreshComplete();
            updateEmptyView();
        }
    }

    /**
     * 广播接收器
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a String throws NullPointerException if the intent carries no action.
            switch (intent.getAction()) {
                case BIND_CHILD_BROADCAST:
                    if (bindCallback != null) {
                        bindCallback.onBindChild();
                    }
                    break;
                case PARENTS_NOTIFY_AWARD_BROADCAST:
                    loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
                    if (loginUser != null && !StringUtils.isEmpty(loginUser.getIs_award_notify())) {
                        awardNotifyState = Integer.valueOf(loginUser.getIs_award_notify());
                    }
                    // Any setting other than 1 drops the shown awards, so updateEmptyView then
                    // shows the empty layout; the summary counts are left unchanged.
                    if (awardNotifyState != 1) {
                        awardList.clear();
                        notifyList.clear();
                    }
                    updateEmptyView();
                    break;
            }
        }
    };

    /**
     * awardDate is stored even when the view is not ready, and the next loadData sends it with the
     * summary request.
     */
    public void setStudent(StudentEntity student, String date) {
        this.awardDate = date;
        // A null student leaves the previously set student in place. Only awardDate and the empty
        // view are updated.
        if(student!=null) {
            this.student = student;
            if(viewReady) {
                loadData(true);
                // The grow-index request goes out with the summary request, only when a new
                // student arrives after the view is ready.
                requestGrowIndex();
            }
        } else {
            if(viewReady) {
                updateEmptyView();
            }
        }
    }

    /**
     * Used from loadData, the bind-child broadcast and the empty layout's tap whenever no student
     * is set; a null callback makes those paths do nothing.
     */
    public void setBindCallback(BindChildCallback bindCallback) {
        this.bindCallback = bindCallback;
    }

    private void initViews() {
        // setupAdapter needs listView bound, so initViews runs from initWidget after view
        // injection.
        setupRefresh();
        setupAdapter();
        topLayout.setFocusable(true);
        topLayout.setFocusableInTouchMode(true);
        topLayout.requestFocus();
    }

    private void updateSumText() {
        if (awardSumList != null && awardSumList.size() > 0) {
            // Concatenating with an empty string makes a string, so whatever number
            // getTotal_starts returns is shown as text.
            sumStartsTv.setText("" + awardSumList.get(0).getTotal_starts());
            todayStartsTv.setText("" + awardSumList.get(0).getToday_starts());
        } else {
            sumStartsTv.setText("0");
            todayStartsTv.setText("0");
        }
    }

    private void setupRefresh() {
        // In both directions the refresh is a full reload through loadData, with the loading
        // dialog shown.
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadData(true);
            }
        });
    }

    private void setupAdapter() {
        // Each outer row is one day; its awards get their own inner list and adapter, built each
        // time the row is bound.
        awardAdapter = new BaseItemAdapter<NotifyEntity>(mContext, notifyList, R.layout.parents_award_sign_list_item) {
            @Override
            public void convert(final ViewHolder helper, int index, final NotifyEntity item) {
                // An empty date leaves the date text as it was; a set date is parsed back from its
                // stored form and shown in short form.
                if (!StringUtils.isEmpty(item.getDate())) {
                    helper.setText(R.id.parents_notify_sign_item_date, DateUtil.formatShortDate(DateUtil.parseDateTime(item.getDate())));
                }
                ListView listView = helper.findView(R.id.parents_notify_sign_item_listview);
                BaseItemAdapter<AwardEntity> adapter = new BaseItemAdapter<AwardEntity>(context, item.getAward_list(), R.layout.notify_award_list_item) {
                    @Override
                    public void convert(ViewHolder helper, int index, AwardEntity award) {
                        helper.setText(R.id.notify_award_item_teacher, award.getProfession());
                        helper.setText(R.id.notify_award_item_teacher_name, award.getRealname());
                        TextView remarkTv = helper.findView(R.id.notify_award_item_remark);
                        ImageView lineIv = helper.findView(R.id.notify_award_item_line_iv);
                        // The divider line is hidden below the last award of the day; for a day
                        // with 3 awards, rows 0 and 1 show it and row 2 does not.
                        if (index == item.getAward_list().size() - 1) {
                            lineIv.setVisibility(View.INVISIBLE);
                        } else {
                            lineIv.setVisibility(View.VISIBLE);
                        }
                        remarkTv.setText(award.getRemark());
                        LinearLayout startsLayout = helper.findView(R.id.notify_award_item_start_ll);
                        // Clearing first stops stars from piling up when convert binds the same
                        // row view again.
                        startsLayout.removeAllViews();
                        if (award.getStarts() > 0) {
                            for (int i = 0; i < award.getStarts(); i++) {
                                ImageView startIv = new ImageView(context);
                                startsLayout.addView(startIv);
                                // The layout params are read after addView, because the view has
                                // none until the LinearLayout gives it defaults of its
                                // LinearLayout type, which the cast needs.
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) startIv.getLayoutParams();
                                params.width = 50;
                                params.height = 50;
                                startIv.setPadding(7, 0, 7, 0);
                                startIv.setLayoutParams(params);
                                startIv.setImageResource(R.drawable.star_selected);
                            }
                        }
                    }
                };
                listView.setAdapter(adapter);
                // Called after the adapter is attached, with the inner list that now holds the
                // day's awards.
                InputUtils.fixListHeight(listView);
            }
        };
        listView.setAdapter(awardAdapter);
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onMessageResult(String code, int what, String msg, Object obj) {
        // The pull indicator is stopped for every reply, whatever its code, so a failed request
        // does not leave it spinning.
        scrollView.onRefreshComplete();
        switch (what) {
            // Replies with this code only hide the loading dialog and show the server message when
            // the code is not "200".
            case 259:
                hideLoading();
                if (!"200".equals(code)) {
                    if (!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }
                break;
            case 261:
                // All three lists are cleared before reading the reply, so a failed or empty reply
                // ends with no rows and the empty layout.
                awardList.clear();
                notifyList.clear();
                awardSumList.clear();
                if ("200".equals(code)) {
                    if (obj != null) {
                        // A "200" reply carries an AwardSumEntity; the cast would throw
                        // ClassCastException for any other object.
                        AwardSumEntity awardInfo = (AwardSumEntity) obj;
                        if (awardInfo != null) {
                            // A list missing from the response keeps the cleared one, so the
                            // next clear() has a list to clear.
                            if (awardInfo.getList() != null) {
                                awardList = awardInfo.getList();
                            }
                            if (awardInfo.getAward() != null) {
                                awardSumList = awardInfo.getAward();
                            }
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }
                // groupAwardsByDate fills in the today count only when this found no summary.
                updateSumText();
                groupAwardsByDate();
                // notifyList is the list the adapter already holds, so setItems rebinds the rows
                // with the fresh groups.
                awardAdapter.setItems(notifyList);
                hideLoading();
                updateEmptyView();
                break;
            default:
                break;
        }
    }

    /**
     * Builds one NotifyEntity per day and sorts the days newest first. Only neighbouring awards
     * with the same formatted date share a group, so one day appears once only if the server lists
     * its awards together. The caller must clear notifyList first, because new groups are
     * appended. When the response has no award summary, todayStartsTv shows the star total of all
     * listed awards instead.
     */
    private void groupAwardsByDate() {
        // Sums the stars of every listed award; it is shown only when the reply had no summary
        // entry.
        int totalStarts = 0;
        if (awardList != null && awardList.size() > 0) {
            String prevDateStr = "";
            for (int i = 0; i < awardList.size(); i++) {
                AwardEntity item = awardList.get(i);
                // createdtime is treated as seconds and scaled to milliseconds; 90061 becomes
                // 90061000 before formatting.
                String createTime = DateUtil.formatDate(Long.valueOf(item.getCreatedtime()) * 1000);
                // With awards on days A, A, B, A in that order, this makes three groups: A with 2,
                // B with 1 and A with 1.
                if (!createTime.equals(prevDateStr)) {
                    NotifyEntity notify = new NotifyEntity();
                    notify.setDate(createTime);
                    List<AwardEntity> itemList = new ArrayList<AwardEntity>();
                    itemList.add(item);
                    notify.setAward_list(itemList);
                    notifyList.add(notify);
                    prevDateStr = createTime;
                } else {
                    // Appends to the list held by the newest group, which is always the group that
                    // the previous award joined.
                    notifyList.get(notifyList.size()-1).getAward_list().add(item);
                }
                totalStarts += item.getStarts();
            }
            Collections.sort(notifyList , new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByDate((NotifyEntity) lhs , (NotifyEntity) rhs);
                }
                public int compareByDate(NotifyEntity lhs,NotifyEntity rhs){
                    // The arguments are swapped so later days sort first; if lhs parses to 2000
                    // and rhs to 1000, compare(1000, 2000) is negative and lhs comes first.
                    long first = DateUtil.parseDateTime(rhs.getDate());
                    long second = DateUtil.parseDateTime(lhs.getDate());
                    return Long.compare(first, second);
                }
            });
        }
        // A reply with a summary entry keeps the today count that updateSumText set.
        if (awardSumList == null || awardSumList.isEmpty()) {
            todayStartsTv.setText("" + totalStarts);
        }
    }

    private void updateEmptyView() {
        // Visibility follows notifyList alone, so awards kept in awardList but not grouped do not
        // show the list.
        if (notifyList != null && notifyList.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Offline, the empty layout shows a network error, and a tap on it opens the system
            // settings through SystemHelper.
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
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                // Online, the message tells apart a parent with no child set from a child with no
                // awards.
                if(student==null) {
                    emptyLayout.setErrorMessage(getString(R.string.not_bind_child));
                }else {
                    emptyLayout.setErrorMessage(getString(R.string.notify_award_no_data));
                }
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The student is checked at tap time, not when the listener is set, so
                        // binding a child later makes the same tap reload.
                        if(student==null) {
                            if(bindCallback!=null) {
                                bindCallback.onBindChild();
                            }
                        } else {
                            loadData(true);
                        }
                    }
                });
            }
        }
    }
}
