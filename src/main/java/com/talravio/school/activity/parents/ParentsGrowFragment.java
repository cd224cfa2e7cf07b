/*
 * Shows a parent one bound child's total and today's star counts, four daily check-in times with
 * their status labels, and the morning and afternoon school hours, with a pull-to-refresh reload.
 * initContent takes the logged-in user's bound children, selects the first, and asks
 * PatriarchApi.getGrowIndex for that child's data. The reply arrives in onMessageResult under
 * request code 259 and is drawn by fillGrowData. selectedIndex is the shared state that ties this
 * together: -1 means no child is bound, which turns every detail entry into a bind-child prompt.
 * The child-switch popup and the bind broadcast both change the selection and then request data
 * again.
 */
package com.talravio.school.activity.parents;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.callback.ActionCallback;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.GrowAtend;
import com.talravio.school.entity.GrowAward;
import com.talravio.school.entity.GrowEntity;
import com.talravio.school.entity.GrowSchoolTime;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.UiHelper.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 成长页面
 */
public class ParentsGrowFragment extends BaseFragment {

    /**
     * Pull-to-refresh container around the whole page. Every refresh must end with
     * onRefreshComplete: requestGrowData calls it when no request is sent, and onMessageResult
     * calls it for any reply, so the spinner never stays open.
     */
    @ViewInject(id = R.id.parents_grow_scrollview)
    private PullToRefreshScrollView scrollView;

    // 孩子选择
    @ViewInject(id = R.id.parents_grow_kids_tv)
    private TextView kidsNameText;
    @ViewInject(id = R.id.parents_grow_kids_arrow_iv)
    private ImageView kidsArrowImage;
    @ViewInject(id = R.id.parents_grow_kids_ll, click = true)
    private LinearLayout kidsLayout;
    // 消息中心
    @ViewInject(id = R.id.parents_grow_notify_iv, click = true)
    private ImageView notifyIcon;
    // 每日任务
    @ViewInject(id = R.id.parents_grow_task_ll, click = true)
    private LinearLayout taskLayout;
    // 成绩
    @ViewInject(id = R.id.parents_grow_score_ll, click = true)
    private LinearLayout scoreLayout;
    // 课程表
    @ViewInject(id = R.id.parents_grow_timetable_ll, click = true)
    private LinearLayout timetableLayout;
    // 更多奖励
    @ViewInject(id = R.id.parents_grow_award_more_ll, click = true)
    private LinearLayout awardMoreLayout;
    // 更多签到
    @ViewInject(id = R.id.parents_grow_sign_more_ll, click = true)
    private LinearLayout signMoreLayout;

    //总共星星和今日星星
    @ViewInject(id = R.id.parents_grow_sum_starts_tv)
    private TextView sumStarsText;
    @ViewInject(id = R.id.parents_grow_today_starts_tv)
    private TextView todayStarsText;

    @ViewInject(id = R.id.parents_grow_time_am_tv)
    private TextView timeAmText;
    @ViewInject(id = R.id.parents_grow_time_pm_tv)
    private TextView timePmText;

    @ViewInject(id = R.id.parents_grow_first_sign_time_tv)
    private TextView firstSignTimeText;
    @ViewInject(id = R.id.parents_grow_two_sign_time_tv)
    private TextView twoSignTimeText;
    @ViewInject(id = R.id.parents_grow_three_sign_time_tv)
    private TextView threeSignTimeText;
    @ViewInject(id = R.id.parents_grow_four_sign_time_tv)
    private TextView fourSignTimeText;

    // 签到类型
    @ViewInject(id = R.id.parents_grow_first_sign_type)
    private TextView firstSignTypeText;
    @ViewInject(id = R.id.parents_grow_two_sign_type)
    private TextView twoSignTypeText;
    @ViewInject(id = R.id.parents_grow_three_sign_type)
    private TextView threeSignTypeText;
    @ViewInject(id = R.id.parents_grow_four_sign_type)
    private TextView fourSignTypeText;

    /**
     * Loaded from userInfo in initData and reloaded by bindChildReceiver. initContent reads it
     * without a null check, so initData must have run before initWidget.
     */
    private LoginBean user;
    // 孩子集合
    private List<StudentEntity> students = new ArrayList<>();
    // 从服务器中拿到的成长信息
    private GrowEntity growEntity = new GrowEntity();

    /**
     * Position in students of the child on screen, or -1 when none is bound. requestGrowData reads
     * it as a list index, and detail screens receive it as "intent_position". It is set to 0
     * whenever the list is replaced with a non-empty one.
     */
    private int selectedIndex = -1;

    /**
     * Inflates the page layout without attaching it; the caller adds the returned view to
     * container.
     */
    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_parents_grow, container,
                false);
    }

    /**
     * The receiver is registered on the hosting activity rather than the fragment, so
     * unRegisterBroadcast must unregister it from that same activity.
     */
    @Override
    protected void registerBroadcast() {
        super.registerBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talravio.school.parents.bind.child.broadcast");
        mActivity.registerReceiver(bindChildReceiver, filter);
    }

    @Override
    protected void unRegisterBroadcast() {
        super.unRegisterBroadcast();
        if (bindChildReceiver != null) {
            mActivity.unregisterReceiver(bindChildReceiver);
        }
    }

    /**
     * Reads the serialized LoginBean stored under "APP_USER_KEY"; its bound-children list seeds
     * students in initContent.
     */
    @Override
    protected void initData() {
        user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    /**
     * bindViews has no body, so initContent does all the setup.
     */
    @Override
    protected void initWidget(View parentView) {
        bindViews();
        initContent();
    }

    /**
     * 请求网络
     */
    private void requestGrowData() {
        // Sends a request only when there is at least one child. It shows the loading indicator
        // first, and onMessageResult hides it. For example, with two children and selectedIndex 1,
        // the second child's id is requested. With no children nothing is sent, and the refresh is
        // closed here so the pull gesture does not hang.
        boolean isRequest = false;
        if (students != null && students.size() > 0) {
            showDefaultLoading();
            PatriarchApi.getGrowIndex(this, students.get(selectedIndex).getId());
            isRequest = true;
        }
        if (!isRequest) {
            scrollView.onRefreshComplete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews() {
    }

    /**
     * selectedIndex must be set before the call to requestGrowData, because that call uses it to
     * index students. When no child is bound, the name label shows the not-bound string and the
     * request is skipped.
     */
    private void initContent() {
        if (user.getBind_chidren() != null && user.getBind_chidren().size() > 0) {
            students = user.getBind_chidren();
            kidsNameText.setText(students.get(0).getName());
            selectedIndex = 0;
        } else {
            selectedIndex = -1;
            kidsNameText.setText(getString(R.string.grow_not_bind_child));
        }

        setupRefresh();
        setClickListeners();
        requestGrowData();
    }

    /**
     * Registers this fragment as the listener for the seven tappable views; widgetClick switches
     * on exactly these ids.
     */
    private void setClickListeners() {
        kidsLayout.setOnClickListener(this);
        notifyIcon.setOnClickListener(this);
        awardMoreLayout.setOnClickListener(this);
        signMoreLayout.setOnClickListener(this);
        taskLayout.setOnClickListener(this);
        scoreLayout.setOnClickListener(this);
        timetableLayout.setOnClickListener(this);
    }

    /**
     * PullToRefresh 刷新 配置
     */
    private void setupRefresh() {
        // BOTH lets pull-down and pull-up gestures work. Both call the same full reload of the
        // current child, so there is no paging.
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                        // 下拉刷新
                        requestGrowData();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                        // 上拉刷新
                        requestGrowData();
                    }
                });
    }

    /**
     * Every detail entry forwards selectedIndex as "intent_position". When it is -1, the
     * bind-child dialog opens instead. The child switcher opens only when students is non-empty,
     * so the popup never lists zero rows.
     */
    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.parents_grow_kids_ll:
                if (students != null && students.size() > 0) {
                    showChildSwitchPopup();
                }
                break;
            case R.id.parents_grow_notify_iv:
                startActivity(new Intent(mContext, NotifyAllActivity.class));
                break;
            case R.id.parents_grow_task_ll:
                if (selectedIndex != -1) {
                    Intent intent = new Intent(mContext,
                            ParentsTaskListActivity.class);
                    intent.putExtra("intent_position", selectedIndex);
                    startActivity(intent);
                } else {
                    openBindChildPage();
                }
                break;
            case R.id.parents_grow_score_ll:
                if (selectedIndex != -1) {
                    Intent intent = new Intent(mContext,
                            ParentsExamListActivity.class);
                    intent.putExtra("intent_position", selectedIndex);
                    startActivity(intent);
                } else {
                    openBindChildPage();
                }
                break;
            case R.id.parents_grow_timetable_ll:
                if (selectedIndex != -1) {
                    Intent intent = new Intent(mContext,
                            ParentsTimeTableActivity.class);
                    intent.putExtra("intent_position", selectedIndex);
                    startActivity(intent);
                } else {
                    openBindChildPage();
                }
                break;
            // The awards and check-in "more" entries both open ParentsNotifyActivity with the
            // growEntity last received. They differ only in "intent_flag": 0 for awards, 1 for
            // check-ins.
            case R.id.parents_grow_award_more_ll:
                if (selectedIndex != -1) {
                    Intent intent = new Intent(mContext, ParentsNotifyActivity.class);
                    intent.putExtra("intent_position", selectedIndex);
                    intent.putExtra("intent_flag", 0);
                    intent.putExtra("growEntity", growEntity);
                    startActivity(intent);
                } else {
                    openBindChildPage();
                }
                break;
            case R.id.parents_grow_sign_more_ll:
                if (selectedIndex != -1) {
                    Intent intent = new Intent(mContext, ParentsNotifyActivity.class);
                    intent.putExtra("intent_position", selectedIndex);
                    intent.putExtra("intent_flag", 1);
                    intent.putExtra("growEntity", growEntity);
                    startActivity(intent);
                } else {
                    openBindChildPage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a confirmation dialog. BindChildActivity opens only from its confirm callback;
     * declining leaves the page as it is.
     */
    private void openBindChildPage() {
        DialogHelper.createBindKidsDialog(getActivity(),
                new ActionCallback() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(getActivity(), BindChildActivity.class);
                        startActivity(intent);
                    }
                });
    }

    /**
     * onRefreshComplete runs first for every reply, whatever the request code or status.
     */
    @Override
    protected void onMessageResult(String statusCode, int requestCode,
                                   String message, Object data) {
        scrollView.onRefreshComplete();
        switch (requestCode) {
            // Grow-data reply. On status "200" with data, growEntity is replaced and redrawn. A
            // "200" reply with null data changes nothing, so the previous values stay on screen.
            // Any other status shows the server message as a toast when there is one.
            case 259:
                hideLoading();
                if ("200".equals(statusCode)) {
                    if (data != null) {
                        growEntity = (GrowEntity) data;
                        fillGrowData();
                    }
                } else {
                    if (!StringUtils.isEmpty(message)) {
                        ToastUtils.show(message);
                    }
                }
                break;
            // Student-list reply. It replaces students but leaves the name label, selectedIndex
            // and the page unchanged. Loading is hidden here only when the list is null, empty or
            // the call failed; otherwise it stays until another hideLoading call.
            case 265:
                if ("200".equals(statusCode)) {
                    if (data != null) {
                        students = (List<StudentEntity>) data;
                        if (students == null || students.size() <= 0) {
                            hideLoading();
                        }
                    } else {
                        hideLoading();
                    }
                } else {
                    if (!StringUtils.isEmpty(message)) {
                        ToastUtils.show(message);
                    }
                    hideLoading();
                }
                break;
        }
    }

    /**
     * Placeholder state: zero stars, "--:--" times, the not-signed label for each check-in and
     * dashes for both school-hour ranges. Used by fillGrowData when growEntity is null and by
     * bindChildReceiver when no child is bound.
     */
    private void showEmptyGrowData() {
        sumStarsText.setText("0");
        todayStarsText.setText("0");
        firstSignTimeText.setText("--:--");
        twoSignTimeText.setText("--:--");
        threeSignTimeText.setText("--:--");
        fourSignTimeText.setText("--:--");
        firstSignTypeText.setText(getString(R.string.not_sign));
        twoSignTypeText.setText(getString(R.string.not_sign));
        threeSignTypeText.setText(getString(R.string.not_sign));
        fourSignTypeText.setText(getString(R.string.not_sign));
        timeAmText.setText("(--:-- - --:--)");
        timePmText.setText("(--:-- - --:--)");
    }

    /**
     * 填充当前的成长数据
     */
    private void fillGrowData() {
        if (growEntity != null) {
            if (growEntity.getAward() != null
                    && growEntity.getAward().size() > 0) {
                GrowAward growAward = growEntity.getAward().get(0);
                sumStarsText.setText(StringUtils.isEmpty(growAward
                        .getTotal_starts()) ? "0" : growAward.getTotal_starts());
                todayStarsText.setText(StringUtils.isEmpty(growAward
                        .getToday_starts()) ? "0" : growAward.getToday_starts());
            }
            if (growEntity.getAttend() != null
                    && growEntity.getAttend().size() > 0) {
                GrowAtend growAtend = growEntity.getAttend().get(0);
                // The exact string "00:00" means that slot has no check-in. Any other value is
                // parsed as epoch seconds and multiplied by 1000 to milliseconds for
                // DateUtil.formatTime; "1500" becomes 1500000. A non-numeric value makes
                // Long.valueOf throw NumberFormatException.
                if (growAtend.getFirst_daka().equals("00:00")) {
                    firstSignTimeText.setText("--:--");
                } else {
                    firstSignTimeText.setText(DateUtil.formatTime(Long
                            .valueOf(growAtend.getFirst_daka()) * 1000));
                }
                if (growAtend.getTwo_daka().equals("00:00")) {
                    twoSignTimeText.setText("--:--");
                } else {
                    twoSignTimeText.setText(DateUtil.formatTime(Long
                            .valueOf(growAtend.getTwo_daka()) * 1000));
                }
                if (growAtend.getThree_daka().equals("00:00")) {
                    threeSignTimeText.setText("--:--");
                } else {
                    threeSignTimeText.setText(DateUtil.formatTime(Long
                            .valueOf(growAtend.getThree_daka()) * 1000));
                }
                if (growAtend.getFour_daka().equals("00:00")) {
                    fourSignTimeText.setText("--:--");
                } else {
                    fourSignTimeText.setText(DateUtil.formatTime(Long
                            .valueOf(growAtend.getFour_daka()) * 1000));
                }

                // Codes "0" and "1" get the blue background and "2" and "3" the brown one. Any
                // other code matches no branch, so both the label text and the background keep
                // their previous values. The same mapping repeats for the second, third and fourth
                // slots.
                String firstType = growAtend.getFirst_daka_type();
                if (firstType.equals("0")) { // 未签到
                    firstSignTypeText.setText(getString(R.string.not_sign));
                    firstSignTypeText
                            .setBackgroundResource(R.drawable.blue_radius_shape_default);// 蓝色圆角矩形
                } else if (firstType.equals("1")) { // 正常
                    firstSignTypeText.setText(getString(R.string.sign_status_normal));
                    firstSignTypeText
                            .setBackgroundResource(R.drawable.blue_radius_shape_default);// 蓝色圆角矩形
                } else if (firstType.equals("2")) { // 迟到
                    firstSignTypeText.setText(getString(R.string.sign_status_late));
                    firstSignTypeText
                            .setBackgroundResource(R.drawable.brown_small_radius_shape_default);// 棕红色圆角矩形
                } else if (firstType.equals("3")) { // 早退
                    firstSignTypeText.setText(getString(R.string.sign_status_early));
                    firstSignTypeText
                            .setBackgroundResource(R.drawable.brown_small_radius_shape_default);// 棕红色圆角矩形
                }

                String twoType = growAtend.getTwo_daka_type();
                if (twoType.equals("0")) {
                    twoSignTypeText.setText(getString(R.string.not_sign));
                    twoSignTypeText
                            .setBackgroundResource(R.drawable.blue_radius_shape_default);// 蓝色圆角矩形
                } else if (twoType.equals("1")) {
                    twoSignTypeText.setText(getString(R.string.sign_status_normal));
                    twoSignTypeText
                            .setBackgroundResource(R.drawable.blue_radius_shape_default);// 蓝色圆角矩形
                } else if (twoType.equals("2")) {
                    twoSignTypeText.setText(getString(R.string.sign_status_late));
                    twoSignTypeText
                            .setBackgroundResource(R.drawable.brown_small_radius_shape_default);// 棕红色圆角矩形
                } else if (twoType.equals("3")) {
                    twoSignTypeText.setText(getString(R.string.sign_status_early));
                    twoSignTypeText
                            .setBackgroundResource(R.drawable.brown_small_radius_shape_default);// 棕红色圆角矩形
                }

                String threeType = growAtend.getThree_daka_type();
                if (threeType.equals("0")) {
                    threeSignTypeText.setText(getString(R.string.not_sign));
                    threeSignTypeText
                            .setBackgroundResource(R.drawable.blue_radius_shape_default);// 蓝色圆角矩形
                } else if (threeType.equals("1")) {
                    threeSignTypeText.setText(getString(R.string.sign_status_normal));
                    threeSignTypeText
                            .setBackgroundResource(R.drawable.blue_radius_shape_default);// 蓝色圆角矩形
                } else if (threeType.equals("2")) {
                    threeSignTypeText.setText(getString(R.string.sign_status_late));
                    threeSignTypeText
                            .setBackgroundResource(R.drawable.brown_small_radius_shape_default);// 棕红色圆角矩形
                } else if (threeType.equals("3")) {
                    threeSignTypeText.setText(getString(R.string.sign_status_early));
                    threeSignTypeText
                            .setBackgroundResource(R.drawable.brown_small_radius_shape_default);// 棕红色圆角矩形
                }

                String fourType = growAtend.getFour_daka_type();
                if (fourType.equals("0")) {
                    fourSignTypeText.setText(getString(R.string.not_sign));
                    fourSignTypeText
                            .setBackgroundResource(R.drawable.blue_radius_shape_default);// 蓝色圆角矩形
                } else if (fourType.equals("1")) {
                    fourSignTypeText.setText(getString(R.string.sign_status_normal));
                    fourSignTypeText
                            .setBackgroundResource(R.drawable.blue_radius_shape_default);// 蓝色圆角矩形
                } else if (fourType.equals("2")) {
                    fourSignTypeText.setText(getString(R.string.sign_status_late));
                    fourSignTypeText
                            .setBackgroundResource(R.drawable.brown_small_radius_shape_default);// 棕红色圆角矩形
                } else if (fourType.equals("3")) {
                    fourSignTypeText.setText(getString(R.string.sign_status_early));
                    fourSignTypeText
                            .setBackgroundResource(R.drawable.brown_small_radius_shape_default);// 棕红色圆角矩形
                }
            }
            // The morning range pairs school_time with quitting_time_am, and the afternoon range
            // pairs school_time_pm with quitting_time. For example, school_time "08:00" and
            // quitting_time_am "11:30" display as "(08:00-11:30)".
            if (growEntity.getSchool_time() != null
                    && growEntity.getSchool_time().size() > 0) {
                GrowSchoolTime growSchoolTime = growEntity.getSchool_time().get(
                        0);
                timeAmText.setText("(" + growSchoolTime.getSchool_time() + "-"
                        + growSchoolTime.getQuitting_time_am() + ")");
                timePmText.setText("(" + growSchoolTime.getSchool_time_pm()
                        + "-" + growSchoolTime.getQuitting_time() + ")");
            }
        } else {
            showEmptyGrowData();
        }
    }

    /**
     * Opens a dropdown the same width as the child selector, 10 pixels below it, listing every
     * bound child. Setting it focusable and outside-touchable with a transparent background
     * drawable lets a tap outside dismiss it. The three-argument showAsDropDown with a gravity
     * needs API 19, hence the annotation.
     */
    @TargetApi(19)
    private void showChildSwitchPopup() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.switch_class_pop_layout, null);
        final PopupWindow popupWindow = new PopupWindow(view, kidsLayout.getWidth(),
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAsDropDown(kidsLayout, 0, 10, Gravity.TOP);
        final LinearLayout popupLayout = view
                .findViewById(R.id.switch_pop_ll);
        Animation pushAnimation = AnimationUtils.loadAnimation(mActivity,
                R.anim.push_top_in);
        popupLayout.startAnimation(pushAnimation);
        ListView listView = view
                .findViewById(R.id.switch_class_pop_lv);
        // The adapter reads the same students list the fragment holds, so the rows mirror the
        // current children.
        listView.setAdapter(new BaseItemAdapter<StudentEntity>(mContext,
                students, R.layout.switch_class_item) {

            @Override
            public void convert(ViewHolder holder,
                                int position,
                                StudentEntity item) {
                TextView kidNameText = holder
                        .findView(R.id.switch_class_tv);
                kidNameText.setText(item.getName());
                // Highlights the row at selectedIndex in blue; every other row is drawn gray.
                if (position == selectedIndex) {
                    kidNameText.setTextColor(ContextCompat
                            .getColor(context, R.color.blue_36));

                } else {
                    kidNameText.setTextColor(ContextCompat
                            .getColor(context, R.color.gray_1b));
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                popupWindow.dismiss();
                // Tapping the child already selected only closes the popup. A different child
                // updates the label and index, then requests that child's data.
                if (position != selectedIndex) {
                    selectedIndex = position;
                    kidsNameText
                            .setText(students.get(position).getName());
                    requestGrowData();
                }
            }
        });

        // Undoes what opening did: points the arrow down again, restores full window opacity and
        // plays the exit animation on the popup content.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                kidsArrowImage.setImageResource(R.drawable.arrow_down);
                setWindowAlpha(1f);
                Animation popOutAnimation = AnimationUtils.loadAnimation(mActivity,
                        R.anim.push_top_out);
                popupLayout.startAnimation(popOutAnimation);
            }
        });
        // The arrow flips up and the window dims to half opacity while the popup is open;
        // onDismiss reverses both.
        kidsArrowImage.setImageResource(R.drawable.arrow_up);
        setWindowAlpha(0.5f);
    }

    /**
     * Sets the alpha of the whole activity window, from 0 (fully transparent) to 1 (opaque); the
     * popup uses 0.5f while open and 1f after.
     */
    public void setWindowAlpha(float alpha) {
        // activity透明度
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = alpha;
        mActivity.getWindow().setAttributes(lp);
    }

    /**
     * Runs when the bind-child action arrives. It rereads the user from userInfo and rebuilds the
     * selection from that user's bound children.
     */
    BroadcastReceiver bindChildReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.talravio.school.parents.bind.child.broadcast":
                    // 更新孩子列表
                    user = (LoginBean) userInfo
                            .getSerializable("APP_USER_KEY");
                    students = user.getBind_chidren();
                    // With no bound child, it clears growEntity and shows placeholders, so the
                    // "more" entries would pass null. Otherwise the first child is selected, even
                    // if another was chosen before, and its data is requested.
                    if (students == null || students.size() <= 0) {
                        selectedIndex = -1;
                        kidsNameText.setText(getString(R.string.grow_not_bind_child));
                        growEntity = null;
                        showEmptyGrowData();
                    } else {
                        selectedIndex = 0;
                        students = user.getBind_chidren();
                        kidsNameText.setText(students.get(0).getName());
                        requestGrowData();
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
