/*
 * Shows the logged-in teacher's published homework and reloads it on demand. initWidget wires the
 * title bar add button, sets up the adapter and pull-to-refresh, then requests the list through
 * TeacherApi.getHomeworkIndex; the reply arrives in onMessageResult, which replaces taskList,
 * pushes it to the adapter and switches between the list and the empty layout. Pulling in either
 * direction, tapping the empty layout, and returning from TaskAddActivity with RESULT_OK all
 * request the full list again.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.view.View;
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
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.TaskEntity;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;

/**
 * 发布作业列表
 */
public class TaskListActivity extends BaseActivity {

    @ViewInject(id = R.id.task_list_scrollview)
    private PullToRefreshScrollView scrollView;

    @ViewInject(id = R.id.task_list_listview)
    private IListView listView;

    @ViewInject(id = R.id.task_list_emptylayout)
    private EmptyLayout emptyLayout;

    private LoginBean loginUser;

    private BaseItemAdapter<TaskEntity> adapter;

    /**
     * Backing list for the adapter; cleared before each list reply is handled and replaced by the
     * reply's list on success.
     */
    private ArrayList<TaskEntity> taskList = new ArrayList<TaskEntity>();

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
        bindAddButton();
        initAdapter();
        loadTasks(false);
    }

    /**
     * 绑定右侧添加按钮
     */
    private void bindAddButton() {
        TitleBarHelper.createTaskTitle(this)
                .setRightClickListener(new TitleBar.OnRightClickListener() {
                    @Override
                    public void onClick(View view, Object... params) {
                        // Request code 10 is matched in onActivityResult, so publishing a homework
                        // there triggers a reload here.
                        Intent toIntent = new Intent(activity, TaskAddActivity.class);
                        startActivityForResult(toIntent, 10);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of TaskAddActivity with RESULT_CANCELED, leaves
        // the list untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10:
                    loadTasks(false);
                    break;
            }
        }
    }

    /**
     * isScroll true skips showDefaultLoading for pull-to-refresh and empty-layout reloads; with no
     * loginUser no request is sent, so no reply arrives to update the views.
     */
    private void loadTasks(boolean isScroll) {
        if (loginUser != null) {
            if (!isScroll) {
                showDefaultLoading();
            }
            TeacherApi.getHomeworkIndex(this,loginUser.getUser_info().getId());
        }
    }

    private void initAdapter() {
        adapter = new BaseItemAdapter<TaskEntity>(this, taskList, R.layout.task_list_item) {
            @Override
            public void convert(ViewHolder viewHelper, int position, TaskEntity item) {
                viewHelper.setText(R.id.task_item_cls, item.getCg_name());
                // end_time is read as a number of seconds and multiplied by 1000 before
                // formatting, matching the seconds value TaskAddActivity sends.
                viewHelper.setText(R.id.task_item_finish_time, DateUtil
                        .formatChineseDate(Long.valueOf(item.getEnd_time()) * 1000) + getString(R.string.task_finish_str));
                viewHelper.setText(R.id.task_item_content, item.getRemark());
            }
        };
        listView.setAdapter(adapter);
        // Both pull directions call the same loadTasks(true), so pulling up reloads the whole list
        // rather than fetching another page.
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadTasks(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadTasks(true);
            }
        });
    }

    @Override
    protected void onMessageResult(String status, int id, String msg, Object object) {
        // Stopping the loading indicator and the pull refresh before the switch ends them for
        // every reply, whatever its id.
        hideLoading();
        scrollView.onRefreshComplete();
        switch (id) {
            case 8217:
                /*
                 * 作业列表
                 */
                taskList.clear();
                if ("200".equals(status)) {
                    if (object != null) {
                        taskList = ((ArrayList<TaskEntity>) object);
                        if (taskList != null) {
                            adapter.setItems(taskList);
                        }
                    }
                } else if (!StringUtils.isEmpty(msg)) {
                    ToastUtils.show(msg);
                }
                updateEmptyView();
                break;
        }
    }

    /**
     * A non-empty list shows the scroll view; otherwise the empty layout shows either a network
     * error whose tap opens settings, or a no-task message with an image whose tap reloads the
     * list.
     */
    private void updateEmptyView(){
        if(taskList != null && taskList.size() > 0){
            scrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }else{
            scrollView.setVisibility(View.GONE);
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
            }else{
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                emptyLayout.setErrorMessage(getString(R.string.empty_no_task_info));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadTasks(true);
                    }
                });
            }
        }
    }

}
