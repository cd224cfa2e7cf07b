/*
 * Lets a logged-in parent search for students and bind one to their account. The search button
 * sends a request through PatriarchApi, and the reply arrives in onMessageResult under a tag: 262
 * refills the result list and 263 records a bind. A successful bind adds the student to the saved
 * login user's bound children, sends a broadcast and redraws the rows so that the student's button
 * greys out. Leaving by the title back button or the back key returns RESULT_OK only if a bind
 * happened.
 */
package com.talravio.school.activity.parents;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.StringUtil;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class BindChildActivity extends BaseActivity {

    /**
     * Read from userInfo under APP_USER_KEY in initData; while it is null, search and bind taps do
     * nothing.
     */
    private LoginBean loginUser;

    // search_results
    private List<StudentEntity> students = new ArrayList<StudentEntity>();
    /**
     * Set after any successful bind, so both exit paths can tell the caller to reload.
     */
    private boolean hasBound = false;
    /**
     * Index into students of the row whose bind request was sent last; -1 until the first bind
     * tap.
     */
    private int selectedPosition = -1;

    // search_ui
    @ViewInject(id=R.id.bind_child_search_et)
    private TextView searchEditText; // search_student
    @ViewInject(id=R.id.bind_child_search_tv, click=true)
    private TextView searchButton;
    @ViewInject(id=R.id.bind_child_search_result_ll)
    private LinearLayout searchResultLayout;
    @ViewInject(id=R.id.bind_child_search_result)
    private TextView searchResultView;
    @ViewInject(id=R.id.bind_child_listview)
    private ListView studentListView;

    private BaseItemAdapter<StudentEntity> studentAdapter;

    @Override
    public void initLayout() {
        setContentView(R.layout.bind_child_activity);
    }

    @Override
    public void initData() {
        super.initData();
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    @Override
    public void initWidget() {
        super.initWidget();
        initBackButton();
        initViews();
        userInfo.setBoolean("first_not_bind", true);
    }

    private void initBackButton() {
        TitleBarHelper.createBindChildTitle(this).setBackClickListener(new TitleBar.OnBackClickListener() {
            @Override
            public void onClick(View view, Object... objs) {
                if (hasBound) {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
    }

    private void initViews() {
        initAdapter();
        setSearchClickListener();
    }

    private void setSearchClickListener() {
        searchButton.setOnClickListener(this);
    }

    /**
     * The adapter starts with the students list, but the search handler replaces that list object,
     * so it passes each new list to setItems.
     */
    private void initAdapter() {
        studentAdapter = new BaseItemAdapter<StudentEntity>(this, students, R.layout.search_student_list_item) {

            @Override
            public void convert(ViewHolder holder, int position, final StudentEntity item) {
                ImageLoader2.display(item.getImage(), holder.findView(R.id.search_item_head_img), R.drawable.pub_head_icon, R.drawable.pub_head_icon);
                holder.setText(R.id.search_item_name_tv, item.getName());
                holder.setText(R.id.search_item_grade_tv, item.getRemark());
                holder.setText(R.id.search_item_stu_num_tv, item.getStudent_number());

                TextView bindButton = holder.findView(R.id.search_item_bind_tv);
                // Rows are reused, so each one is first reset to the bindable state before the
                // bound check below may grey it out.
                bindButton.setClickable(true);
                bindButton.setText(getString(R.string.search_bind));
                bindButton.setBackgroundResource(R.drawable.blue_shape_radius_right_selector);

                bindButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(loginUser != null){
                            showDefaultLoading();
                            // Saved so the bind reply, which carries no position, can find which
                            // student to update.
                            selectedPosition = position;
                            PatriarchApi.createStuPatr(BindChildActivity.this, students.get(position).getId(), loginUser.getId(), loginUser.getS_id());
                        }
                    }
                });

                // Compares this row's id with every bound child. For example, with bound ids a and
                // b and item id b, the second pass matches, disables the button and stops.
                ArrayList<StudentEntity> boundChildren = loginUser.getBind_chidren();
                if(boundChildren != null && boundChildren.size() > 0) {
                    for (int i = 0; i < boundChildren.size(); i++ ) {
                        if (item.getId().equals(boundChildren.get(i).getId())) {
                            bindButton.setClickable(false);
                            bindButton.setText(getString(R.string.search_binded));
                            bindButton.setBackgroundResource(R.drawable.gray_shape_radius_right_default);
                            break;
                        }
                    }
                }
            }
        };
        studentListView.setAdapter(studentAdapter);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.bind_child_search_tv:
                String name = searchEditText.getText().toString();
                // Empty input shows a tip instead of sending a search.
                if (!StringUtils.isEmpty(name)) {
                    if(loginUser != null){
                        showDefaultLoading();
                        PatriarchApi.getStudentByNameNumber(this, name, loginUser.getS_id());
                    }
                } else {
                    ToastUtils.show(getString(R.string.search_student_tip));
                }
                break;
        }
    }

    @Override
    protected void onMessageResult(String status, int TAG, String message, Object object) {
        super.onMessageResult(status, TAG, message, object);
        // Every reply clears the loading dialog that was shown before both kinds of request.
        hideLoading();

        switch (TAG) {
            // The list is cleared first, so a failed search still shows the no-result text and an
            // empty list.
            case 262:
                searchResultLayout.setVisibility(View.VISIBLE);
                students.clear();
                if("200".equals(status)){
                    if(object != null){
                        // The reply list replaces the field, and later bind taps index into it.
                        students = (List<StudentEntity>)object;
                    }
                } else {
                    if (!StringUtils.isEmpty(message)) {
                        ToastUtils.show(message);
                    }
                }
                if (students != null && students.size() > 0) {
                    // The result count is formatted into the search_result text.
                    searchResultView.setText(StringUtil.format(getString(R.string.search_result), students.size()));
                } else {
                    searchResultView.setText(getString(R.string.search_no_result));
                }
                studentAdapter.setItems(students);
                break;
            // A bind reply with status 200 is a success; any other status only shows the server
            // message.
            case 263:
                if("200".equals(status)){
                    ToastUtils.show(getString(R.string.toast_bind_student_succeed));
                    hasBound = true;
                    if(object != null){
                        StudentEntity newBindStudent = (StudentEntity) object;
                        // Copies the returned sp_id onto the local student, so the copy saved
                        // below carries it.
                        if(newBindStudent.getSp_id() != null){
                            students.get(selectedPosition).setSp_id(newBindStudent.getSp_id());
                        }
                    }
                    if(selectedPosition != -1){
                        if(loginUser.getBind_chidren() == null){
                            loginUser.setBind_chidren(new ArrayList<StudentEntity>());
                        }
                        // Adding the student and saving loginUser makes convert show the row as
                        // bound and keeps it for later reads of APP_USER_KEY.
                        loginUser.getBind_chidren().add(students.get(selectedPosition));
                        userInfo.setSerializable(loginUser, "APP_USER_KEY");
                    }
                    // Tells other screens listening for this action that the bound children
                    // changed.
                    sendBroadcast(new Intent("com.talravio.school.parents.bind.child.broadcast"));
                    // Redraws the rows so that the newly bound student's button turns grey and
                    // stops taking clicks.
                    studentAdapter.notifyDataSetChanged();
                } else {
                    if (!StringUtils.isEmpty(message)) {
                        ToastUtils.show(message);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key does the same as the title back button, so the result does not depend on
        // which way the user leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasBound) {
                setResult(RESULT_OK);
            }
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
