/*
 * Shows one date's attendance sign-ins for a teacher, with counts for normal, late and early-leave
 * sign-ins, a doughnut chart and a student list for the chosen category. initData reads the
 * logged-in user and the date argument, and initWidget builds the views and sends the first
 * request. After that, every category switch, date change, pull gesture or empty-view tap goes
 * through loadSignData, and onMessageResult handles the reply: it rebuilds the counts in
 * updateStats, then refreshes the list and the empty state. signType, dateStr and signList are
 * shared by all of these paths. Calls to selectType that arrive before the views exist are held in
 * pendingType until initWidget finishes.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.NotifyEntity;
import com.talravio.school.entity.SignEntity;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.DoughnutViewMy;
import com.talravio.school.view.EmptyLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Passes itself as the click listener for the three category rows, and widgetClick handles those
 * clicks.
 */
public class SignFragment extends BaseFragment {

    @ViewInject(id = R.id.teacher_notify_students_sign_scrollview)
    private PullToRefreshScrollView refreshScrollView;
    @ViewInject(id = R.id.teacher_notify_students_sign_listview)
    private ListView listView;
    @ViewInject(id = R.id.teacher_notify_sign_date)
    private TextView dateText;
    @ViewInject(id = R.id.students_sign_doughutview)
    private DoughnutViewMy doughnutView;
    @ViewInject(id = R.id.students_sum)
    private TextView sumText;
    // 绑定点击事件
    @ViewInject(id = R.id.students_sign_normal_ll, click = true)
    private LinearLayout normalLayout;
    @ViewInject(id = R.id.students_sign_normal_arrow_iv)
    private ImageView normalArrow;
    @ViewInject(id = R.id.students_sign_normal_num)
    private TextView normalNum;

    @ViewInject(id = R.id.students_sign_late_ll, click = true)
    private LinearLayout lateLayout;
    @ViewInject(id = R.id.students_sign_late_arrow_iv)
    private ImageView lateArrow;
    @ViewInject(id = R.id.students_sign_late_num)
    private TextView lateNum;

    @ViewInject(id = R.id.students_sign_early_ll, click = true)
    private LinearLayout earlyLayout;
    @ViewInject(id = R.id.students_sign_early_arrow_iv)
    private ImageView earlyArrow;
    @ViewInject(id = R.id.students_sign_early_num)
    private TextView earlyNum;

    @ViewInject(id = R.id.teacher_notify_students_sign_emptylayout)
    private EmptyLayout emptyLayout;


    /**
     * Set to null at the start of each handled reply and filled only on code "200", so a failed
     * request makes updateStats show zero counts.
     */
    private NotifyEntity notifyEntity = new NotifyEntity();
    private LoginBean loginBean;
    private BaseItemAdapter<SignEntity> adapter;
    /**
     * Backing list for the adapter. updateStats replaces this reference instead of changing it in
     * place, so each new reference has to be handed to the adapter again.
     */
    private List<SignEntity> signList = new ArrayList<>();
    private String dateStr;
    /**
     * Starts at 1 and takes the user's numeric attend-notify setting when that setting is present.
     * Any other value makes the broadcast clear the list.
     */
    private int notifyState = 1;
    private boolean viewReady = false;    // initWidget 是否已执行
    private int signType = 1;             // 1=正常, 2=迟到, 3=早退
    private int pendingType = -1;         // -1=无待处理，等待 initWidget 完成后执行

    // 创建广播接收者
    BroadcastReceiver signReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.talravio.school.teacher.notify.sign.broadcast": // 刷新
                    // Reads the stored user again so a changed notify setting takes effect without
                    // reloading the fragment.
                    loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
                    if (loginBean != null && !StringUtils.isEmpty(loginBean.getUser_info().getIs_attend_notify())) {
                        notifyState = Integer.valueOf(loginBean.getUser_info().getIs_attend_notify());
                    }
                    // When notifications are off, the list is emptied locally and no request is
                    // sent. updateEmptyView then shows the tip for the current category.
                    if (notifyState != 1) {
                        signList.clear();
                    }
                    updateEmptyView();
                    break;
            }
        }
    };

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_students_sign, container, false);
    }

    @Override
    protected void registerBroadcast() {
        super.registerBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talravio.school.teacher.notify.sign.broadcast");
        mActivity.registerReceiver(signReceiver, filter);
    }

    @Override
    protected void unRegisterBroadcast() {
        super.unRegisterBroadcast();
        if (signReceiver != null)
            mActivity.unregisterReceiver(signReceiver);
    }

    @Override
    protected void initData() {
        // Same user lookup as the receiver. When no user is stored, loginBean stays null and each
        // loadSignData shows the login error instead of sending a request.
        loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        if (loginBean != null && !StringUtils.isEmpty(loginBean.getUser_info().getIs_attend_notify())) {
            notifyState = Integer.valueOf(loginBean.getUser_info().getIs_attend_notify());
        }
        // Needs arguments containing "timeStr". Without them, getArguments() returns null and this
        // line throws.
        dateStr = getArguments().getString("timeStr");
    }

    @Override
    protected void initWidget(View parentView) {
        initViews();
        initUi();
        bindClickListeners();
        // The first load is sent before viewReady is set. A pending selectType then sends a second
        // request for the chosen category.
        loadSignData(true);
        viewReady = true;
        // 如果在 initWidget 之前收到了 selectType 调用，此处统一执行
        if (pendingType != -1) {
            selectType(pendingType);
            pendingType = -1;
        }
    }

    private void bindClickListeners() {
        normalLayout.setOnClickListener(this);
        lateLayout.setOnClickListener(this);
        earlyLayout.setOnClickListener(this);
    }

    private void initViews() {
    }

    private void loadSignData(boolean isRefresh) {
        // Without a user, the loading indicator is skipped, an error toast is shown and the pull
        // indicator is stopped, so the screen does not wait for a reply that never comes.
        if (loginBean != null) {
            if (isRefresh)
                showDefaultLoading();
            // User id, the current dateStr and signType make up the query, so callers must update
            // these fields before calling.
            TeacherApi.getTeacherLaterLeave(this,
                    loginBean.getUser_info().getId(), dateStr, signType);
        } else {
            ToastUtils.show(getString(R.string.login_account_error));
            updateEmptyView();
            refreshScrollView.onRefreshComplete();
        }
    }

    /** 切换日期时调用，同步新日期到本 Fragment 并重新加载 */
    public void setDate(String newDate) {
        // A null date is ignored and the old date is kept.
        if (newDate == null) return;
        dateStr = newDate;
        // Before initWidget, only the date is stored, and the first load in initWidget picks it
        // up.
        if (viewReady) {
            loadSignData(true);
        }
    }

    /** 切换签到类型时调用，同步签到类型并重新加载 */
    public void selectType(int type) {
        // Stored before the readiness check, so when several calls come early, only the last type
        // is applied.
        pendingType = type;          // 记录待处理类型
        if (!viewReady) return;      // initWidget 未执行，等待 initWidget 完成后处理

        // Maps 7, 8 and 9 to signType 1, 2 and 3. Any other value does nothing. Unlike
        // widgetClick, this reloads even when the type is unchanged.
        switch (type) {
            case 7:
                resetArrows();
                normalArrow.setVisibility(android.view.View.VISIBLE);
                signType = 1;
                loadSignData(true);
                break;
            case 8:
                resetArrows();
                lateArrow.setVisibility(android.view.View.VISIBLE);
                signType = 2;
                loadSignData(true);
                break;
            case 9:
                resetArrows();
                earlyArrow.setVisibility(android.view.View.VISIBLE);
                signType = 3;
                loadSignData(true);
                break;
        }
    }

    private void initUi() {
        // 重新设置控件宽高
        {
            // Makes the chart a square half the screen width, for example 540 by 540 on a
            // 1080-wide screen, centred in its parent.
            int screenWidth = ScreenUtils.getScreenWidth(mContext);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    screenWidth / 2, screenWidth / 2);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            doughnutView.setLayoutParams(layoutParams);
        }
        // 设置上拉、下拉
        {
            // 设置可以上拉、下拉同时进行
            refreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
            // 设置下拉刷新监听
            refreshScrollView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
                        @Override
                        public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                            // Pulling up and pulling down both do a full reload of the same date
                            // and category, because the list has no paging.
                            loadSignData(true);
                            // Stops the pull indicator at once, without waiting for the reply.
                            // onMessageResult stops it again when the reply arrives.
                            refreshScrollView.onRefreshComplete();
                        }

                        @Override
                        public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                            loadSignData(true);
                            refreshScrollView.onRefreshComplete();
                        }
                    });
        }
        {
            // 设置定制化适配器
            adapter = new BaseItemAdapter<SignEntity>(mContext, signList,
                    R.layout.notify_student_sign_list_item) {
                @Override
                public void convert(ViewHolder holder, int position,
                                     final SignEntity item) {
                    // createdtime holds seconds as a numeric string and is multiplied to
                    // milliseconds, so "60" becomes 60000. A non-numeric value would throw here.
                    if (!StringUtils.isEmpty(item.getCreatedtime()))
                        holder.setText(
                                R.id.notify_sign_item_time_tv,
                                DateUtil.formatTime(Long
                                        .valueOf(item.getCreatedtime()) * 1000));
                    ImageView headImg = (ImageView) holder
                            .findView(R.id.notify_sign_item_head_img);
                    // Shows the default head icon both while loading and when the image fails.
                    ImageLoader2.display(item.getImage(),
                            headImg, R.drawable.pub_head_icon, R.drawable.pub_head_icon);
                    TextView nameTv = (TextView) holder
                            .findView(R.id.notify_sign_item_name_tv);
                    TextView stuIdTv = (TextView) holder
                            .findView(R.id.notify_sign_item_stu_id_tv);
                    // Empty names or numbers leave the recycled view's previous text in place.
                    if (!StringUtils.isEmpty(item.getName()))
                        nameTv.setText(item.getName());
                    if (!StringUtils.isEmpty(item.getStudent_number()))
                        stuIdTv.setText(item.getStudent_number());
                }
            };
        }
        listView.setAdapter(adapter);
        // Called again after every setItems in onMessageResult, so the list follows the current
        // item count.
        InputUtils.fixListHeight(listView);
        updateEmptyView();
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {

            case R.id.students_sign_normal_ll:
                // A tap on the category that is already selected is ignored, so it never sends a
                // duplicate request.
                if (signType != 1) {
                    resetArrows();
                    normalArrow.setVisibility(android.view.View.VISIBLE);
                    signType = 1;
                    loadSignData(true);
                }
                break;

            case R.id.students_sign_late_ll:
                if(signType != 2) {
                    resetArrows();
                    lateArrow.setVisibility(android.view.View.VISIBLE);
                    signType = 2;
                    loadSignData(true);
                }
                break;

            case R.id.students_sign_early_ll:
                if(signType != 3) {
                    resetArrows();
                    earlyArrow.setVisibility(android.view.View.VISIBLE);
                    signType = 3;
                    loadSignData(true);
                }
                break;


        }
    }

    private void resetArrows() {
        // INVISIBLE instead of GONE keeps each row's layout stable while only one arrow shows.
        normalArrow.setVisibility(android.view.View.INVISIBLE);
        lateArrow.setVisibility(android.view.View.INVISIBLE);
        earlyArrow.setVisibility(android.view.View.INVISIBLE);
    }

    @Override
    protected void onMessageResult(String code, int reqCode, String des,
                                   Object object) {
        // Runs for every reply, even request codes this switch does not handle, so loading and
        // refresh indicators never stay visible.
        hideLoading();
        refreshScrollView.onRefreshComplete();
        switch (reqCode) {
            case 515:
                // The old list is emptied before the outcome is known, so an error reply leaves
                // the list empty rather than stale.
                signList.clear();
                notifyEntity = null;
                if ("200".equals(code)) {
                    if (object != null) {
                        notifyEntity = (NotifyEntity) object;
                    }
                } else if (!StringUtils.isEmpty(des)) {
                    // Non-200 replies show the server's message when there is one, and otherwise
                    // fail silently.
                    ToastUtils.show(des);
                }
                // 更新数据
                updateStats();
                adapter.setItems(signList);
                InputUtils.fixListHeight(listView);
                updateEmptyView();
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void updateStats() {
        try {
            // 总人数
            int totalCount = 0;
            // 签到人数
            int signCount = 0;
            // 早退人数
            int earlyCount = 0;
            // 迟到人数
            int lateCount = 0;
            if (notifyEntity != null) {
                // Only the first class entry is counted, and a missing or empty class list leaves
                // every count at 0.
                if (notifyEntity.getClass_info() != null && notifyEntity.getClass_info().size() > 0) {
                    // A null field counts as 0. A non-numeric one throws and ends up in the catch
                    // below, which skips every label update after it.
                    totalCount = (notifyEntity.getClass_info().get(0).getNumber()) != null ?
                            Integer.valueOf(notifyEntity.getClass_info().get(0).getNumber()) : 0;
                    signCount = (notifyEntity.getClass_info().get(0).getSign_number()) != null ?
                            Integer.valueOf(notifyEntity.getClass_info().get(0).getSign_number()) : 0;
                    lateCount = (notifyEntity.getClass_info().get(0).getLate()) != null ?
                            Integer.valueOf(notifyEntity.getClass_info().get(0).getLate()) : 0;
                    earlyCount = (notifyEntity.getClass_info().get(0).getLeave_early()) != null ?
                            Integer.valueOf(notifyEntity.getClass_info().get(0).getLeave_early()) : 0;
                }

                // This replaces signList with the response's own list, so adapter.setItems below
                // must run after this call. A response without the list gives an empty one, which
                // the next refresh can clear.
                signList = notifyEntity.getSign_info() != null ? notifyEntity.getSign_info() : new ArrayList<SignEntity>();
                List<SignEntity> lateList = new ArrayList<>();
                List<SignEntity> earlyList = new ArrayList<>();

                // Entries with type "2" go into lateList and entries with type "3" go into
                // earlyList. Other or null types stay only in signList.
                if (signList != null && signList.size() > 0) {
                    for (int i = 0; i < signList.size(); i++) {
                        SignEntity sign = signList.get(i);
                        if (sign.getType() != null) {
                            if (sign.getType().equals("2")) {
                                lateList.add(sign);
                            } else if (sign.getType().equals("3")) {
                                earlyList.add(sign);
                            }
                        }
                    }

                    // Sorts newest first. If item1 is at 100 and item2 at 200, compare returns
                    // 100, so item2 comes first. A null createdtime throws and is caught below.
                    Collections.sort(signList, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByTime((SignEntity) o1, (SignEntity) o2);
                        }

                        public int compareByTime(SignEntity item1, SignEntity item2) {
                            // The long difference is cast to int, so time gaps beyond the int
                            // range would change sign.
                            return (int) (Long.valueOf(item2.getCreatedtime()) -
                                    Long.valueOf(item1.getCreatedtime()));
                        }
                    });
                }

            }

            normalNum.setText(signCount + "");
            // dateStr is parsed and shown again as a month-and-day label, so its format has to
            // match what parseChineseDate accepts.
            dateText.setText(DateUtil.formatChineseMonthDay(DateUtil.parseChineseDate(dateStr)));
            sumText.setText(totalCount + "");
            lateNum.setText(lateCount + "");
            earlyNum.setText(earlyCount + "");

            // Slices are late, early and the rest of the class. For example, total 40, late 3 and
            // early 2 gives {3, 2, 35}.
            doughnutView.setData(1f, new int[]{lateCount, earlyCount, totalCount - lateCount - earlyCount});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEmptyView() {
        // Shows the list only when it has items. A null or empty list switches to the empty
        // layout.
        if (signList != null && signList.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Offline, the empty layout shows a network error and opens system settings when
            // tapped, instead of retrying.
            if (!(NetworkUtil.isNetworkConnected(mContext))) {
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
                // Online with no items, the tip is chosen by signType (normal, late or early), and
                // a tap retries the same query.
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                String tip = "";
                if (signType == 1) {
                    tip = getString(R.string.sign_normal_empty);
                } else if (signType == 2) {
                    tip = getString(R.string.sign_late_empty);
                } else if (signType == 3){
                    tip = getString(R.string.sign_early_empty);
                }
                emptyLayout.setErrorMessage(tip);
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadSignData(true);
                    }
                });
            }
        }
    }
}
