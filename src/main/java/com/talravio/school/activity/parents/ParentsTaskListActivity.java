/*
 * Shows the homework list for one of the logged-in parent's bound children and lets the parent
 * switch child through a slide-down popup. initData reads the login record and the starting child
 * index, then initWidget builds the views before requesting tasks, because loadTasks only sends a
 * request once the children list is filled. PatriarchApi.getHomework answers through
 * onMessageResult with code 8217, which replaces the list and switches between the list and the
 * empty layout. Picking a child in the popup updates currentIndex and sets pendingRefresh, and the
 * hide animation's end handler dismisses the popup and reloads.
 */
package com.talravio.school.activity.parents;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.entity.TaskEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;
import com.talravio.school.view.PhotoPopupWindow;

import java.util.ArrayList;

/**
 * 家长学生任务列表
 */
public class ParentsTaskListActivity extends BaseActivity {
    @ViewInject(id = R.id.parents_task_list_back_iv, click = true)
    private ImageView backIv;
    @ViewInject(id = R.id.parents_task_list_kids_ll, click = true)
    private LinearLayout kidsLl;
    @ViewInject(id = R.id.parents_task_list_kids_tv)
    private TextView kidsTv;
    @ViewInject(id = R.id.parents_task_list_arrow_iv)
    private ImageView arrowIv;
    @ViewInject(id = R.id.task_list_scrollview)
    private PullToRefreshScrollView scrollView;
    @ViewInject(id = R.id.task_list_listview)
    private IListView listView;
    @ViewInject(id = R.id.task_list_emptylayout)
    private EmptyLayout emptyLayout;

    /** 登录用户信息 **/
    private LoginBean loginBean;
    /**
     * Built once in initAdapter over the initial taskList, and handed each new result list through
     * setItems.
     */
    private BaseItemAdapter<TaskEntity> adapter;
    /**
     * 孩子选择弹框
     **/
    private PhotoPopupWindow kidsPopup;
    /**
     * 弹框的动画效果
     */
    private TranslateAnimation showAnim;
    private TranslateAnimation hideAnim;
    /**
     * Replaced by the server's list on each successful response, so it may not stay the instance
     * the adapter was created with.
     */
    private ArrayList<TaskEntity> taskList = new ArrayList<TaskEntity>();
    /**
     * Starts empty and is replaced by the login record's bound-children list in initViews; while
     * it is empty, loadTasks sends no request and the kids selector only shows a toast.
     */
    private ArrayList<StudentEntity> students = new ArrayList<StudentEntity>();
    /** 当前亲子账户中学生的索引 **/
    private int currentIndex = 0;
    /**
     * Set only when a child is tapped in the popup and cleared each time the popup opens, so
     * closing it by tapping the dismiss area does not trigger a reload.
     */
    private boolean pendingRefresh = false;

    @Override
    public void initLayout() {
        setContentView(R.layout.parents_task_list_activity);
    }

    @Override
    public void initData() {
        loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        // Defaults to 0, the first bound child, when the launching intent carries no position.
        currentIndex = getIntent().getIntExtra("intent_position", 0);
    }

    @Override
    public void initWidget() {
        // Must run first, since it fills students; calling loadTasks earlier would find the list
        // empty and skip the request.
        initViews();
        loadTasks(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to request code 10 reloads; any other result leaves the list
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10:
                    loadTasks(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 加载数据
     *
     * @param isLoadingMore 为 true 时不显示加载框
     */
    private void loadTasks(boolean isLoadingMore) {
        // With no login record or no bound children, nothing is requested, so onMessageResult is
        // never called for this load.
        if (loginBean != null && students != null && students.size() > 0) {
            if (!isLoadingMore) {
                this.showDefaultLoading();
            }
            // The child id comes from the login record's list at currentIndex, the same list that
            // students refers to.
            PatriarchApi.getHomework(this, loginBean.getBind_chidren().get(currentIndex).getId());
        }
    }

    private void initViews() {
        if (loginBean != null && loginBean.getBind_chidren() != null && loginBean.getBind_chidren().size() > 0) {
            students = loginBean.getBind_chidren();
            // Shows the name of the child picked by the intent position, for example index 1 shows
            // the second bound child.
            kidsTv.setText((students.get(currentIndex).getName()));
        }
        initAnimations();
        initRefresh();
        initAdapter();
        bindClicks();
    }

    private void bindClicks() {
        kidsLl.setOnClickListener(this);
        backIv.setOnClickListener(this);
    }

    private void initAnimations() {
        // Slides the popup content from one of its own heights above its place down to its place
        // in 300 ms; fillAfter keeps it at the end position.
        showAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        showAnim.setDuration(300);
        showAnim.setFillAfter(true);
        // The reverse slide, from its place up by one of its own heights, after which the popup is
        // removed.
        hideAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -1f);
        hideAnim.setDuration(300);
        hideAnim.setFillAfter(true);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissing and nulling the popup here means the next showKidsPopup builds a new
                // window instead of reusing this one.
                if (kidsPopup != null) {
                    kidsPopup.dismiss();
                    kidsPopup = null;
                }
                // Reload runs only after the slide-out ends, so the loading dialog does not appear
                // over the closing popup.
                if (pendingRefresh) {
                    loadTasks(false);
                }
            }
        });
    }

    private void initRefresh() {
        // Both pull directions call loadTasks(false), which reloads the whole list for the current
        // child; no page argument is sent.
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadTasks(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadTasks(false);
            }
        });
    }

    private void initAdapter() {
        // Each row shows avatar, name, deadline, remark and subject; end_time is read as seconds
        // and multiplied by 1000 before formatting, so 1500000000 becomes 1500000000000 ms.
        adapter = new BaseItemAdapter<TaskEntity>(this, taskList, R.layout.parents_task_list_item) {
            @Override
            public void convert(ViewHolder holder, int position, TaskEntity entity) {
                ImageView imageView = holder.findView(R.id.task_item_head_iv);
                //加载头像
                ImageLoader2.display(entity.getImage(), imageView, R.drawable.pub_head_icon, R.drawable.pub_head_icon);
                holder.setText(R.id.task_item_cls, entity.getRealname());
                //截至时间
                holder.setText(R.id.task_item_finish_time, DateUtil.formatMinute(Long.valueOf(entity.getEnd_time()) * 1000) + "截止");
                //作业内容
                holder.setText(R.id.task_item_content, entity.getRemark());
                //作业类型
                TextView textView = holder.findView(R.id.task_item_profession);
                String type = entity.getProfession();
                // A null subject shows the placeholder text and leaves the label's background as
                // it was.
                if(type != null) {
                    textView.setText(type);
                    // Checks run in order with contains, so a subject naming both "语文" and "美术"
                    // gets the blue background; math, English and PE keep the current background,
                    // and any other subject also gets blue.
                    if(type.contains("语文")) {
                        textView.setBackgroundResource(R.drawable.blue_radius_shape_default);
                    }else if(type.contains("美术")) {
                        textView.setBackgroundResource(R.drawable.brown_small_radius_shape_default);
                    }else if(type.contains("数学")) {
                        // 保持原有背景
                    }else if(type.contains("英语")) {
                        // 保持原有背景
                    }else if(type.contains("体育")) {
                        // 保持原有背景
                    }else {
                        textView.setBackgroundResource(R.drawable.blue_radius_shape_default);
                    }
                }else {
                    textView.setText("未知");
                }
            }
        };
        // IListView is set directly as the adapter target inside the pull-to-refresh scroll view.
        listView.setAdapter(adapter);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.parents_task_list_back_iv:
                finish();
                break;
            case R.id.parents_task_list_kids_ll:
                // Without bound children, the popup is never built and a toast explains why.
                if (students == null || students.size() <= 0) {
                    ToastUtils.show(getString(R.string.toast_not_bind_kids));
                } else {
                    showKidsPopup();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMessageResult(String errorCode, int what, String desc, Object result) {
        // Runs for every message code, so the loading dialog and the pull-to-refresh indicator are
        // both stopped even for codes this screen ignores.
        this.hideLoading();
        scrollView.onRefreshComplete();

        switch (what) {
            case 8217:
                // Cleared before the code check, so a failed or null response leaves taskList
                // empty and updateEmptyState shows the empty layout.
                taskList.clear();
                if ("200".equals(errorCode)) {
                    if (result != null) {
                        // Unchecked cast; the task list reference is swapped for the response list
                        // rather than copied into it.
                        taskList = (ArrayList<TaskEntity>) result;
                        if (taskList != null) {
                            adapter.setItems(taskList);
                        }
                    }
                } else if (!StringUtils.isEmpty(desc)) {
                    ToastUtils.show(desc);
                }
                // Called on success and on failure, so the visible view always matches taskList
                // after each response.
                updateEmptyState();
                break;
            default:
                break;
        }
    }

    /**
     * 显示列表选择
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showKidsPopup() {
        // Resets the flag so only a child tap during this showing can request a reload.
        pendingRefresh = false;
        // Reuses a popup still held from an earlier showing, for example one closed without the
        // hide animation, and otherwise inflates a new one.
        if (kidsPopup == null) {
            kidsPopup = new PhotoPopupWindow(context, R.layout.kids_pop_layout);
        }
        final LinearLayout outLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_outlayout);
        LinearLayout disLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_dislayout);
        ListView kidsListView = (ListView) kidsPopup.findView(R.id.kids_pop_lv);
        kidsListView.setAdapter(new BaseItemAdapter<StudentEntity>(ParentsTaskListActivity.this, students,
                R.layout.class_list_item_pop) {
            @Override
            public void convert(ViewHolder holder, final int position, StudentEntity entity) {
                TextView nameText = holder.findView(R.id.class_item_name);
                nameText.setText(entity.getName());
                // The current child is drawn white on blue; the rest use selector colors and
                // backgrounds so they react to presses.
                if (currentIndex == position) {
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.white));
                    nameText.setBackgroundResource(R.drawable.blue_shape_radius_default);
                } else {
                    nameText.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
                    nameText.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
                }
                nameText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // position is final and captured per row, so the tap selects that row's
                        // child even though views are recycled.
                        currentIndex = position;
                        kidsTv.setText(students.get(currentIndex).getName());
                        // The flag is set right after starting the animation; onAnimationEnd fires
                        // on a later frame, so it still sees the new value.
                        outLayout.startAnimation(hideAnim);
                        // 在动画结束后，刷新列表
                        pendingRefresh = true;
                    }
                });
            }
        });
        // Scrolls the list so the selected child is visible when the popup opens.
        kidsListView.setSelection(currentIndex);
        // Caps the popup at half the screen height: on a 1920 px screen the limit is 960, and a
        // longer list gets a 960 px tall container.
        int maxHeight = ScreenUtils.getScreenHeight(context) / 2;
        if (InputUtils.getListHeight(kidsListView) > maxHeight) {
            outLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
        }
        // Plays the slide-down on the content and anchors the popup at the kids selector with no
        // offset; the arrow then points up.
        outLayout.startAnimation(showAnim);
        InputUtils.showPopupAt(kidsPopup, kidsLl, 0, 0);
        arrowIv.setImageResource(R.drawable.arrow_up);
        // Tapping the dismiss area runs the same hide animation, but pendingRefresh stays false,
        // so no reload follows.
        disLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outLayout.startAnimation(hideAnim);
            }
        });
        // The arrow turns back down unless the popup still reports that it is showing.
        kidsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (kidsPopup != null && kidsPopup.isShowing()) {
                    arrowIv.setImageResource(R.drawable.arrow_up);
                } else {
                    arrowIv.setImageResource(R.drawable.arrow_down);
                }
            }
        });
    }

    /**
     * 更新空界面的显示状态
     */
    private void updateEmptyState() {
        // A null or empty taskList hides the scroll view and shows the empty layout.
        if (taskList != null && taskList.size() > 0) {
            scrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // With no network the empty layout uses error type 1 and a tap opens the system
            // settings; with a network it uses type 3 and a tap reloads tasks.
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
                // 无数据
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                emptyLayout.setErrorMessage(getString(R.string.empty_no_task_info));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                // Replaces any click listener set by an earlier call, so a tap only retries the
                // load for the current child.
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadTasks(false);
                    }
                });
            }
        }
    }

}
