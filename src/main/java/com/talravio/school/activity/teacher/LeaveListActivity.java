/*
 * Shows a teacher's leave requests under two tabs, each backed by its own fragment in
 * leave_list_container. initWidget adds only the waiting-for-approval fragment and records it in
 * currentFragment. The approved fragment is added the first time its tab is clicked. Each tab
 * click restyles both tabs through resetTabs, highlights the chosen one and passes a fresh
 * transaction to switchFragment. switchFragment hides the current fragment and adds or shows the
 * target, so a fragment keeps its views and data once created.
 */
package com.talravio.school.activity.teacher;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;

/**
 * 描述 ：假条列表
 */
public class LeaveListActivity extends BaseActivity {

    @ViewInject(id = R.id.leave_list_back_img, click = true)
    private ImageView leave_list_back_img;

    @ViewInject(id = R.id.leave_list_wait_approve_ll, click = true)
    private LinearLayout leave_list_wait_approve_ll;

    @ViewInject(id = R.id.leave_list_wait_approve_tv)
    private TextView leave_list_wait_approve_tv;

    @ViewInject(id = R.id.leave_list_wait_approve_dot)
    private ImageView leave_list_wait_approve_dot;

    @ViewInject(id = R.id.leave_list_approved_ll, click = true)
    private LinearLayout leave_list_approved_ll;

    @ViewInject(id = R.id.leave_list_approved_tv)
    private TextView leave_list_approved_tv;

    @ViewInject(id = R.id.leave_list_approved_dot)
    private ImageView leave_list_approved_dot;

    /**
     * Created once in initWidget and reused on every switch, so a tab's list is never rebuilt by
     * switching.
     */
    private LeaveListFragment approvedFragment;
    private LeaveListFragment2 waitApproveFragment;
    /**
     * The fragment now visible; switchFragment hides it before showing another, so it must always
     * refer to an added fragment.
     */
    private Fragment currentFragment;

    @Override
    public void initLayout() {
        setContentView(R.layout.leave_list_activity);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initWidget() {
        leave_list_back_img.setOnClickListener(this);
        leave_list_wait_approve_ll.setOnClickListener(this);
        leave_list_approved_ll.setOnClickListener(this);
        waitApproveFragment = new LeaveListFragment2();
        approvedFragment = new LeaveListFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.leave_list_container, waitApproveFragment);
        // commitAllowingStateLoss lets the add go through even after state was saved, but then
        // this change is not kept in that saved state.
        ft.commitAllowingStateLoss();
        currentFragment = waitApproveFragment;
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.leave_list_back_img:
                finish();
                break;
            case R.id.leave_list_wait_approve_ll:
                resetTabs();
                leave_list_wait_approve_tv.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
                leave_list_wait_approve_dot.setVisibility(View.VISIBLE);
                switchFragment(waitApproveFragment, getSupportFragmentManager().beginTransaction());
                break;
            case R.id.leave_list_approved_ll:
                resetTabs();
                leave_list_approved_tv.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
                leave_list_approved_dot.setVisibility(View.VISIBLE);
                switchFragment(approvedFragment, getSupportFragmentManager().beginTransaction());
                break;
        }
    }

    /**
     * Greys both labels and hides both dots, so exactly one tab stays highlighted once the caller
     * colours the selected one.
     */
    private void resetTabs() {
        leave_list_wait_approve_tv.setTextColor(ContextCompat.getColor(context, R.color.gray_ac));
        leave_list_wait_approve_dot.setVisibility(View.INVISIBLE);
        leave_list_approved_tv.setTextColor(ContextCompat.getColor(context, R.color.gray_ac));
        leave_list_approved_dot.setVisibility(View.INVISIBLE);
    }

    private void switchFragment(Fragment fragment, FragmentTransaction ft) {
        // Clicking the tab that is already visible does nothing, and the transaction passed in is
        // left uncommitted.
        if (currentFragment != fragment) {
            // Adding a fragment that is already added would fail, so the first visit adds and
            // later visits only show. For example, the first approved-tab click hides waiting and
            // adds approved; clicking back hides approved and shows waiting.
            if (!fragment.isAdded()) { // 先判断是否被add过
                ft.hide(currentFragment).add(R.id.leave_list_container, fragment)
                        .commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
            } else {
                ft.hide(currentFragment).show(fragment).commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
            }
            currentFragment = fragment;
        }
    }
}
