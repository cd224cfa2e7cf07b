/*
 * Lets the user pick the parent or teacher role, highlights the choice, then opens that role's
 * login screen. At start, the role stored under "APP_USER_LOGIN_ROLE" preselects a row: "1" is
 * parent and "2" is teacher. A tap sets selectedRole and redraws both rows through resetSelection
 * then updateSelection. It then posts the navigation 150 ms later on the main handler, so the
 * highlight can render before the login screen opens.
 */
package com.talravio.school.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talravio.school.R;
import com.talravio.school.activity.parents.LoginParentActivity;
import com.talravio.school.activity.teacher.LoginTeacherActivity;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;

/**
 * Role selection screen (parent or teacher).
 */
public class EnterActivity extends BaseActivity {

    @ViewInject(id = R.id.enter_teacher_ll, click = true)
    private LinearLayout teacherLayout;
    @ViewInject(id = R.id.enter_teacher_choosed_iv)
    private ImageView teacherChosenIcon;

    @ViewInject(id = R.id.enter_parents_ll, click = true)
    private LinearLayout parentsLayout;
    @ViewInject(id = R.id.enter_parents_choosed_iv)
    private ImageView parentsChosenIcon;


    /**
     * Raw stored role string; it is null when no role was saved.
     */
    private String loginRole;
    /**
     * 1 is parent, 2 is teacher, and 0 (the int default) means nothing is preselected. Any stored
     * string other than "1" or "2" also leaves it at 0, and updateSelection then highlights
     * neither row.
     */
    private int selectedRole;

    /**
     * Public static handle to the current screen. It is set in initWidget and reset to null in
     * onDestroy, so it holds no reference once the screen is destroyed.
     */
    public static EnterActivity instance;


    @Override
    public void initLayout() {
        setContentView(R.layout.enter_activity);
    }

    @Override
    public void initData() {

        loginRole = userInfo.getString("APP_USER_LOGIN_ROLE");
        if(loginRole != null) {
            if (loginRole.equals("1")) {// parent
                selectedRole = 1;
            } else if(loginRole.equals("2")){// teacher
                selectedRole = 2;
            }
        }
    }

    @Override
    public void initWidget() {
        instance = this;
        setupClickListeners();

        // Clearing both rows first gives a neutral state before the preselected role, if any, is
        // highlighted.
        resetSelection();
        updateSelection();
    }

    private void setupClickListeners() {
        parentsLayout.setOnClickListener(this);
        teacherLayout.setOnClickListener(this);
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
        switch (v.getId()) {
            case R.id.enter_teacher_ll:// teacher
                selectedRole = 2;
                updateSelection();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(EnterActivity.this, LoginTeacherActivity.class);
                    }
                }, 150);
                break;

            case R.id.enter_parents_ll:// parent
                selectedRole = 1;
                updateSelection();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openActivity(EnterActivity.this, LoginParentActivity.class);
                    }
                }, 150);
                break;

        }
    }


    /**
     * Each case resets both rows before marking one, so at most one row is highlighted. Any value
     * other than 1 or 2 changes nothing.
     */
    private void updateSelection() {
        switch (selectedRole) {
            case 1:// parent
                resetSelection();
                parentsLayout.setBackgroundResource(R.drawable.css_gray_radius_shape_default);
                parentsChosenIcon.setVisibility(View.VISIBLE);
                break;
            case 2:// teacher
                resetSelection();
                teacherLayout.setBackgroundResource(R.drawable.css_gray_radius_shape_default);
                teacherChosenIcon.setVisibility(View.VISIBLE);
                break;

        }
    }

    private void resetSelection() {
        teacherLayout.setBackgroundResource(R.color.gray_fa);
        teacherChosenIcon.setVisibility(View.GONE);

        parentsLayout.setBackgroundResource(R.color.gray_fa);
        parentsChosenIcon.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
