/*
 * Collects one leave request for a child bound to the logged-in parent account and submits it. The
 * parent picks a child and a leave type from bottom sheet lists, picks start and end dates on
 * wheel pickers, and types a reason. The date dialogs validate each pick against today and against
 * the other date, then keep the inclusive day count in the count field. Submit checks that every
 * field is filled, then sends the request through PatriarchApi.saveVacate. The reply arrives in
 * onMessageResult, which closes the screen with RESULT_OK on success.
 */
package com.talravio.school.activity.parents;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LeaveEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.DatePick.adapters.NumericWheelAdapter;
import com.talravio.school.view.DatePick.widget.OnWheelChangedListener;
import com.talravio.school.view.DatePick.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The injected layouts marked click = true are the rows that open pickers, plus the submit button;
 * widgetClick routes all of them by view id.
 */
public class LeaveAddActivity extends BaseActivity {

    @ViewInject(id = R.id.leave_add_name_ll, click = true)
    private LinearLayout nameLayout;
    @ViewInject(id = R.id.leave_add_name)
    private TextView nameText;
    @ViewInject(id = R.id.leave_add_type_ll, click = true)
    private LinearLayout typeLayout;
    @ViewInject(id = R.id.leave_add_type)
    private TextView typeText;
    @ViewInject(id = R.id.leave_add_start_time_ll, click = true)
    private LinearLayout startTimeLayout;
    @ViewInject(id = R.id.leave_add_start_time)
    private TextView startTimeText;
    @ViewInject(id = R.id.leave_add_end_time_ll, click = true)
    private LinearLayout endTimeLayout;
    @ViewInject(id = R.id.leave_add_end_time)
    private TextView endTimeText;
    @ViewInject(id = R.id.leave_add_num)
    private TextView numText;
    @ViewInject(id = R.id.leave_add_reason)
    private EditText reasonEdit;
    @ViewInject(id = R.id.leave_add_submit, click = true)
    private TextView submitText;

    /**
     * Replaced by the logged-in user's bound children in initStudents, so it may become null if
     * the user has none recorded; every use checks for null first.
     */
    private ArrayList<StudentEntity> students = new ArrayList<>();
    private ArrayList<LeaveEntity> leaveTypes = new ArrayList<>();
    /**
     * Index into students that submit uses; it starts at 0 to match the first child's name, which
     * initStudents writes into nameText.
     */
    private int selectedStudent = 0;
    /**
     * Pending choice while the student dialog is open; it is copied into selectedStudent only when
     * the confirm button is pressed, so cancelling keeps the old choice.
     */
    private int tempStudent = 0;
    /**
     * -1 means no leave type chosen yet; submit refuses while it stays -1, and the type dialog
     * will not confirm it.
     */
    private int selectedType = -1;
    /**
     * Pending choice inside the type dialog, seeded from selectedType each time the dialog opens.
     */
    private int tempType = -1;
    /**
     * Tells the shared date dialog which field its confirm button fills: 1 for the start date, 2
     * for the end date. widgetClick sets it just before opening the dialog.
     */
    private int pickTarget = 1;
    private BaseItemAdapter<StudentEntity> studentAdapter;
    private BaseItemAdapter<LeaveEntity> leaveAdapter;

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    /**
     * Start and end dates in the year/month/day text form that DateUtil.parseChineseDate reads;
     * null until the date dialog accepts a pick.
     */
    private String startTime;
    private String endTime;
    /**
     * Working date values for the open date dialog: seeded from the field's current date or from
     * now, then updated by the year and month wheel listeners.
     */
    int year = 0;
    int month = 0;
    int day = 0;
    int hour = 0;
    int minute = 0;

    private LoginBean user;

    @Override
    public void initLayout() {
        setContentView(R.layout.leave_add_activity);
    }

    @Override
    public void initData() {
        // Reads the logged-in user from the base class's userInfo store; initStudents depends on
        // this value and shows no child name when it is null.
        user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    @Override
    public void initWidget() {
        initTitleBar();
        initStudents();
        initClickListeners();
    }

    private void initTitleBar() {
        TitleBarHelper.createAddLeaveTitle(this);
    }

    private void initClickListeners() {
        submitText.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
    }

    /**
     * Fills the fixed leave types, then shows the first bound child's name, so the default
     * selectedStudent of 0 already has a valid name on screen.
     */
    private void initStudents(){
        initLeaveTypes();
        if (user != null){
            students = user.getBind_chidren();
            if (students != null && students.size() > 0){
                nameText.setText(students.get(0).getName());
            }
        }
    }

    /**
     * Builds the two fixed leave types in order, so selectedType 0 sends type "1" and selectedType
     * 1 sends type "2"; the remark strings are what the picker displays.
     */
    private void initLeaveTypes(){
        LeaveEntity affairsType = new LeaveEntity();
        affairsType.setType("1");
        affairsType.setRemark(getString(R.string.add_leave_type_affairs));
        leaveTypes.add(affairsType);
        LeaveEntity sickType = new LeaveEntity();
        sickType.setType("2");
        sickType.setRemark(getString(R.string.add_leave_type_sick));
        leaveTypes.add(sickType);
    }

    /**
     * Handles the clicks for every view registered in initClickListeners and branches on the view
     * id.
     */
    @Override
    public void widgetClick(View view) {
        switch (view.getId()){
            case R.id.leave_add_name_ll:
                // With no bound children there is nothing to list, so a toast is shown instead of
                // an empty dialog.
                if (students!= null && students.size() > 0){
                    showStudentPicker();
                }else {
                    ToastUtils.show(getString(R.string.toast_not_bind_kids));
                }
                break;
            case R.id.leave_add_type_ll:
                if (leaveTypes != null && leaveTypes.size() > 0){
                    showTypePicker();
                }
                break;
            case R.id.leave_add_start_time_ll:
                // Each date row opens the same dialog seeded with its own current value, so
                // reopening a field starts from the date already chosen.
                pickTarget = 1;
                showDatePicker(startTime);
                break;
            case R.id.leave_add_end_time_ll:
                pickTarget = 2;
                showDatePicker(endTime);
                break;
            case R.id.leave_add_submit:
                // Validation runs in screen order, and only the first missing field is reported in
                // a toast.
                if (students!= null && students.size() > 0){
                    String reason = reasonEdit.getText().toString();
                    if (StringUtils.isEmpty(nameText.getText().toString())){
                        ToastUtils.show(getString(R.string.add_leave_toast_choose_kids));
                    } else if (selectedType == -1){
                        ToastUtils.show(getString(R.string.add_leave_choose_type));
                    }else if (StringUtils.isEmpty(startTime)){
                        ToastUtils.show(getString(R.string.add_leave_choose_start_time));
                    }else if (StringUtils.isEmpty(endTime)){
                        ToastUtils.show(getString(R.string.add_leave_choose_finish_time));
                    }else if (StringUtils.isEmpty(reason)){
                        ToastUtils.show(getString(R.string.add_leave_reason));
                    }else {
                        InputUtils.hideKeyboard(this);
                        showLoading(getString(R.string.progress_submit));
                        // Dates go to the server as seconds: the parsed millisecond values are
                        // divided by 1000 and cast to int. The day count is sent as the count
                        // field's text, which the date dialog sets once both dates exist.
                        PatriarchApi.saveVacate(this, students.get(selectedStudent).getId(),
                                leaveTypes.get(selectedType).getType(),
                                (int)(DateUtil.parseChineseDate(startTime) / 1000),
                                (int)(DateUtil.parseChineseDate(endTime) / 1000),
                                numText.getText().toString(),
                                reason);
                    }
                }else {
                    ToastUtils.show(getString(R.string.toast_not_bind_kids));
                }
                break;
        }
    }

    /**
     * The loading indicator is hidden for every reply, whatever its request code.
     */
    @Override
    protected void onMessageResult(String resultCode, int requestCode, String message, Object data) {
        hideLoading();
        switch (requestCode){
            // Only replies to request code 274 are handled here; any other code only dismisses the
            // loading indicator.
            case 274:
                // A "200" result code means success: the screen reports RESULT_OK to its caller
                // and closes. Any other code shows the server message, if it sent one.
                if ("200".equals(resultCode)){
                    ToastUtils.show(getString(R.string.add_leave_toast_success));
                    setResult(RESULT_OK);
                    finish();
                }else if (!StringUtils.isEmpty(message)){
                    ToastUtils.show(message);
                }
                break;
        }
    }

    /**
     * Opens a bottom sheet that lists the bound children and highlights the pending choice, which
     * is applied only when the confirm button is pressed.
     */
    private void showStudentPicker(){
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.DateAlertDialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.class_pop_layout, null);

        b.setView(view);

        final AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog window is widened to the full display width and attached to the bottom edge
        // so it slides up as a sheet.
        lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
        window.setGravity(Gravity.BOTTOM);

        window.setWindowAnimations(R.style.AnimBottom);
        window.setAttributes(lp);
        // Seeds the pending choice with the committed one, so the list opens with the current
        // child highlighted.
        tempStudent = selectedStudent;

        ListView classLv = window.findViewById(R.id.class_pop_lv);
        // Each row is redrawn from tempStudent: the matching row gets white text on the blue shape
        // and the others get the gray selector. A row tap only moves tempStudent and redraws the
        // whole list.
        studentAdapter = new BaseItemAdapter<StudentEntity>(LeaveAddActivity.this, students, R.layout.class_list_item_pop) {
            @Override
            public void convert(ViewHolder holder, final int position, StudentEntity item) {
                TextView nameText = holder.findView(R.id.class_item_name);
                holder.setText(R.id.class_item_name, item.getName());
                if (tempStudent == position){
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.white));
                    nameText.setBackgroundResource(R.drawable.blue_shape_radius_default);
                }else{
                    nameText.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
                    nameText.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
                }
                nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tempStudent = position;
                        studentAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        classLv.setAdapter(studentAdapter);
        // Lists of more than five children are capped at 400dp and scroll; shorter lists wrap
        // their content.
        if (students != null && students.size() > 5 ){
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(context, 400));
            classLv.setLayoutParams(layoutParam);
        }else{
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            classLv.setLayoutParams(layoutParam);
        }

        // Needs no range check, because tempStudent always holds either the committed index or a
        // tapped row position.
        window.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                selectedStudent = tempStudent;
                nameText.setText(students.get(selectedStudent).getName());
            }
        });
        window.findViewById(R.id.cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * Uses the same bottom sheet as the student picker, but lists the leave types by remark.
     */
    private void showTypePicker(){
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.DateAlertDialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.class_pop_layout, null);

        b.setView(view);

        final AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
        window.setGravity(Gravity.BOTTOM);

        window.setWindowAnimations(R.style.AnimBottom);
        window.setAttributes(lp);
        // Before any type has been chosen this is -1, so no row is highlighted and confirm is
        // refused until a row is tapped.
        tempType = selectedType;

        ListView classLv = window.findViewById(R.id.class_pop_lv);
        leaveAdapter = new BaseItemAdapter<LeaveEntity>(LeaveAddActivity.this, leaveTypes, R.layout.class_list_item_pop) {
            @Override
            public void convert(ViewHolder holder, final int position, LeaveEntity item) {
                TextView nameText = holder.findView(R.id.class_item_name);
                holder.setText(R.id.class_item_name, item.getRemark());
                if (tempType == position){
                    nameText.setTextColor(ContextCompat.getColor(context, R.color.white));
                    nameText.setBackgroundResource(R.drawable.blue_shape_radius_default);
                }else{
                    nameText.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
                    nameText.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
                }
                nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tempType = position;
                        leaveAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        classLv.setAdapter(leaveAdapter);
        if (leaveTypes != null && leaveTypes.size() > 5 ){
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(context, 400));
            classLv.setLayoutParams(layoutParam);
        }else{
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            classLv.setLayoutParams(layoutParam);
        }

        window.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open and shows a toast when no row was picked, so selectedType
                // never becomes -1 again once a type is set.
                if (tempType != -1){
                    selectedType = tempType;
                    dialog.cancel();
                    typeText.setText(leaveTypes.get(selectedType).getRemark());
                }else {
                    ToastUtils.show(getString(R.string.add_leave_choose_type));
                }

            }
        });
        window.findViewById(R.id.cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
    }

    /**
     * Shows the year/month/day wheel dialog for the field given by pickTarget, seeded from time,
     * or from the current date when time is null.
     */
    private void showDatePicker(String time) {
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.DateAlertDialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.date_pop_layout, null);

        b.setView(view);

        final AlertDialog dialog = b.create();
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
        window.setGravity(Gravity.BOTTOM);

        window.setWindowAnimations(R.style.AnimBottom);
        window.setAttributes(lp);

        Calendar calendar = Calendar.getInstance();
        if (time != null){
            // time is a string this dialog produced earlier, so parsing it returns the same date
            // that was picked before.
            year = DateUtil.getYear(DateUtil.parseChineseDate(time));
            month = DateUtil.getMonth(DateUtil.parseChineseDate(time));
            day = DateUtil.getDay(DateUtil.parseChineseDate(time));
            hour = DateUtil.getHour(DateUtil.parseChineseDate(time));
            minute = DateUtil.getMinute(DateUtil.parseChineseDate(time));
        }else {//默认为当前时间
            year = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added to keep month in the 1 to 12 range that
            // the month wheel uses.
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }

        yearWheel = window.findViewById(R.id.new_year);
        initYearWheel();

        monthWheel = window.findViewById(R.id.new_month);
        initMonthWheel();

        dayWheel = window.findViewById(R.id.new_day);
        // Builds the day wheel for the seeded month before setting its position; a 31-day adapter
        // would accept positions that do not exist in shorter months.
        updateDays(year, month);

        // Wheel positions are offsets from the first entry: the year wheel starts at 1950, so 1950
        // is position 0 and 1951 is position 1. Month and day start at 1, so 1 is subtracted.
        yearWheel.setCurrentItem(year - 1950);
        monthWheel.setCurrentItem(month - 1);
        dayWheel.setCurrentItem(day - 1);

        yearWheel.setVisibleItems(7);
        monthWheel.setVisibleItems(7);
        dayWheel.setVisibleItems(7);

        // 添加change事件
        yearWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // A year or month change rebuilds the day wheel with that month's length, so a
                // February in a leap year shows 29 days.
                year = newValue + 1950;
                updateDays(year, month);
            }
        });
        // 添加change事件
        monthWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                month = newValue + 1;
                updateDays(year, month);
            }
        });

        TextView setButton = window.findViewById(R.id.set);
        TextView cancelButton = window.findViewById(R.id.cancel);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the picked date from the wheel positions, not from the year/month/day
                // fields, by undoing the offsets used when the wheels were seeded.
                String timeStr = (yearWheel.getCurrentItem() + 1950) + "年"
                        + (monthWheel.getCurrentItem() + 1) + "月"
                        + (dayWheel.getCurrentItem() + 1) + "日";
                if (pickTarget == 1){
                    if (endTime == null){
                        // Today is rebuilt by formatting the current time as a date string and
                        // parsing it again, so the comparison uses the same date form as the pick.
                        if (DateUtil.parseChineseDate(timeStr) >= DateUtil.parseChineseDate(DateUtil.formatChineseDate(System.currentTimeMillis()))){
                            startTime = timeStr;
                            startTimeText.setText(startTime);
                            dialog.cancel();
                        }else {
                            ToastUtils.show(getString(R.string.add_leave_toast_more_current_time));
                        }
                    }else {
                        if (DateUtil.parseChineseDate(timeStr) >= DateUtil.parseChineseDate(DateUtil.formatChineseDate(System.currentTimeMillis()))){
                            // Once an end date exists, a new start date must be no later than it.
                            // On success the inclusive count is refreshed: equal dates give 0 + 1
                            // = 1 day, and a start three days before the end gives 3 + 1 = 4.
                            if (DateUtil.parseChineseDate(timeStr) <= DateUtil.parseChineseDate(endTime)){
                                startTime = timeStr;
                                startTimeText.setText(startTime);
                                // The millisecond difference is divided down to whole days by
                                // integer division and then 1 is added, so both the first and the
                                // last day are counted.
                                int days = (int)((Long.valueOf(DateUtil.parseChineseDate(endTime) - DateUtil.parseChineseDate(startTime)) / 1000 / 60 /60 /24)) + 1;
                                numText.setText("" + days);
                                dialog.cancel();
                            }else {
                                ToastUtils.show(getString(R.string.add_leave_toast_less_finish_time));
                            }
                        }else {
                            ToastUtils.show(getString(R.string.add_leave_toast_more_current_time));
                        }
                    }
                }else {
                    // The end date is checked against the start date when one exists, and
                    // otherwise against today; the count is only written once both dates are
                    // known.
                    if (startTime != null){
                        if (DateUtil.parseChineseDate(timeStr) >= DateUtil.parseChineseDate(startTime)){
                            endTime = timeStr;
                            endTimeText.setText(endTime);
                            int days = (int)((Long.valueOf(DateUtil.parseChineseDate(endTime) - DateUtil.parseChineseDate(startTime)) / 1000 / 60 /60 / 24)) + 1;
                            numText.setText("" + days);
                            dialog.cancel();
                        }else {
                            ToastUtils.show(getString(R.string.add_leave_toast_more_start_time));
                        }
                    }else {
                        if (DateUtil.parseChineseDate(timeStr) >= DateUtil.parseChineseDate(DateUtil.formatChineseDate(System.currentTimeMillis()))){
                            endTime = timeStr;
                            endTimeText.setText(endTime);
                            dialog.cancel();
                        }else {
                            ToastUtils.show(getString(R.string.add_leave_toast_more_current_time));
                        }
                    }
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The date dialog does not set cancel on outside touch; touching this area dismisses it
        // instead, and returning false leaves the touch event unconsumed.
        LinearLayout noneLayout = window.findViewById(R.id.view_none);
        noneLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.cancel();
                return false;
            }
        });
    }

    /**
     * The year wheel runs from 1950 through next year; it is cyclic, so scrolling past either end
     * wraps around.
     */
    private void initYearWheel() {
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(this,
                1950, curYear + 1);
        yearAdapter.setLabel(" 年");
        yearAdapter.setTextSize(15);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setCyclic(true);
    }

    /**
     * Months are shown as two digits, 01 to 12, and the wheel wraps from December back to January.
     */
    private void initMonthWheel() {
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(this, 1,
                12, "%02d");
        monthAdapter.setLabel(" 月");
        monthAdapter.setTextSize(15);
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCyclic(true);
    }

    // 添加大小月份并重建正确个月中的日期
    private void updateDays(int year, int month) {
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this, 1,
                daysInMonth(year, month), "%02d");
        numericWheelAdapter.setLabel(" 日");
        numericWheelAdapter.setTextSize(15);
        dayWheel.setViewAdapter(numericWheelAdapter);
        dayWheel.setCyclic(true);

    }

    /**
     * Uses the Gregorian leap year rule: 1900 divides by 100 but not by 400, so its February gets
     * 28 days, while 2000 divides by 400 and gets 29. Any month value outside the listed cases
     * gets 30.
     */
    private int daysInMonth(int year, int month) {
        boolean isLeapYear = (year % 4 == 0 && year % 100 != 0)
                || (year % 400 == 0);
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 2:
                return (isLeapYear ? 29 : 28);
            default:
                return 30;
        }
    }
}
