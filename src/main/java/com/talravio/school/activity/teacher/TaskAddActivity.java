/*
 * Lets a teacher publish a homework assignment: pick one or more classes from the logged-in user's
 * class list, pick a future finish time on a wheel picker, type the content, and submit it through
 * TeacherApi.createHomework. initData reads the user, initWidget copies its class list, and
 * widgetClick routes taps on the class, finish-time and submit views. The two bottom dialogs write
 * their results into shared fields (selectedClasses, selectedClassNames, finishTime and the
 * selected date parts) that the submit branch later reads. The server reply comes back through
 * onMessageResult, which on status "200" returns RESULT_OK and closes the activity.
 */
package com.talravio.school.activity.teacher;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.talravio.school.entity.ClassEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.DatePick.adapters.NumericWheelAdapter;
import com.talravio.school.view.DatePick.widget.OnWheelChangedListener;
import com.talravio.school.view.DatePick.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 发布作业
 */
public class TaskAddActivity extends BaseActivity {

    @ViewInject(id = R.id.task_add_class, click = true)
    private EditText classEditText;

    @ViewInject(id = R.id.task_add_subject, click = true)
    private EditText subjectEditText;

    @ViewInject(id = R.id.task_add_finish_time, click = true)
    private EditText finishTimeEditText;

    @ViewInject(id = R.id.task_add_task_content)
    private EditText taskContentEditText;

    @ViewInject(id = R.id.task_add_submit, click = true)
    private TextView submitView;

    /**
     * Read from userInfo under the key "APP_USER_KEY" in initData; when it is null no class list
     * is loaded and tapping submit does nothing.
     */
    private LoginBean loginUser;

    /**
     * Starts empty and is replaced by whatever getClass_info returns in loadClassList; the choose
     * flags toggled in the class dialog are stored on these entities, so they persist between
     * openings of the dialog.
     */
    private ArrayList<ClassEntity> classList = new ArrayList<ClassEntity>();

    /**
     * Filled only when the class dialog's confirm button is pressed, from the entities whose
     * choose flag is set, in list order; submit sends one cg_id per entry and takes course_id from
     * the first entry.
     */
    private ArrayList<ClassEntity> selectedClasses = new ArrayList<ClassEntity>();

    /**
     * Remarks of the chosen classes joined with " 、" and shown in the class field; for example
     * remarks A and B give "A 、B".
     */
    private String selectedClassNames;

    private BaseItemAdapter<ClassEntity> classAdapter;

    /**
     * Text confirmed in the date dialog, shaped like year年MM月dd日 H:m; null until a time later than
     * now is confirmed, then re-parsed to prefill the wheels and converted to seconds on submit.
     */
    private String finishTime;

    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;

    /**
     * Date parts shared between the date dialog's setup and its wheel listeners; month holds 1 to
     * 12, and the year and month are what the day wheel is sized from.
     */
    int selectedYear = 0;
    int selectedMonth = 0;
    int selectedDay = 0;
    int selectedHour = 0;
    int selectedMinute = 0;

    @Override
    public void initLayout() {
        setContentView(R.layout.task_add_activity);
    }

    @Override
    public void initData() {
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    @Override
    public void initWidget() {
        initTitleBar();
        // Runs before any tap can open the class dialog or submit, both of which depend on
        // classList.
        loadClassList();
        bindListeners();
    }

    private void initTitleBar() {
        TitleBarHelper.createTaskAddTitle(this);
    }

    private void bindListeners() {
        submitView.setOnClickListener(this);
    }

    private void loadClassList() {
        // If the user or its class_info is null, classList stays the empty list created with the
        // field, which the class and submit branches treat as having no class.
        if (loginUser != null && loginUser.getClass_info() != null) {
            classList = loginUser.getClass_info();
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.task_add_class:
                // With no classes the dialog is never shown and a toast is used instead.
                if (classList != null && classList.size() > 0) {
                    showClassDialog();
                } else {
                    ToastUtils.show(getString(R.string.toast_not_foreman_class));
                }
                break;
            case R.id.task_add_finish_time:
                showDateDialog();
                break;
            case R.id.task_add_submit:
                // Checks run in order: classes exist, at least one is chosen, finish time is set,
                // content is non-empty; the first failure shows its toast and nothing is sent. A
                // null loginUser ends the branch silently.
                if (loginUser != null) {
                    if (classList != null && classList.size() > 0) {
                        if (selectedClasses != null && selectedClasses.size() == 0) {
                            ToastUtils.show(getString(R.string.task_choose_class));
                        } else if (StringUtils.isEmpty(finishTime)) { //检查完成时间
                            ToastUtils.show(getString(R.string.task_toast_choose_finish_time));
                        } else {
                            String taskContent = taskContentEditText.getText().toString();
                            if (StringUtils.isEmpty(taskContent)) {
                                ToastUtils.show(getString(R.string.task_content));
                            } else {
                                // cgIds keeps the order of selectedClasses; for example two
                                // selected classes give a two-element array sent in a single
                                // request.
                                String[] cgIds = new String[selectedClasses.size()];
                                for (int i = 0; i < selectedClasses.size(); i++) {
                                    cgIds[i] = selectedClasses.get(i).getCg_id();
                                }
                                // The date dialog compares the parsed finishTime with
                                // System.currentTimeMillis, and dividing it by 1000 here sends it
                                // to the server as whole seconds in a string.
                                TeacherApi.createHomework(this, loginUser.getUser_info().getId(), cgIds,
                                        selectedClasses.get(0).getCourse_id(), String.valueOf(DateUtil.parseChineseDateTime(finishTime) / 1000),
                                        taskContent);
                            }
                        }
                    } else {
                        ToastUtils.show(getString(R.string.toast_not_foreman_class));
                    }
                }
                break;
        }
    }

    @Override
    protected void onMessageResult(String status, int id, String msg, Object object) {
        // Only the reply with id 8224 is handled; status "200" reports RESULT_OK, which
        // TaskListActivity uses to reload its list, while any other status shows the server
        // message if it is not empty.
        switch (id) {
            case 8224:
                if ("200".equals(status)) {
                    ToastUtils.show(getString(R.string.task_toast_add_succeed));
                    setResult(RESULT_OK);
                    finish();
                } else if (!StringUtils.isEmpty(msg)) {
                    ToastUtils.show(msg);
                }
                break;
        }
    }

    private void showClassDialog() {
        // Builds a bottom dialog listing every class; taps toggle each entity's choose flag, and
        // only the confirm button turns those flags into selectedClasses.
        AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(this, R.style.DateAlertDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.class_pop_layout, null);
        dailogBuilder.setView(view);

        final AlertDialog dialog = dailogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretches the dialog to the full display width and anchors it to the bottom with the
        // slide animation style.
        lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimBottom);
        window.setAttributes(lp);

        ListView listView = (ListView) window.findViewById(R.id.class_pop_lv);
        classAdapter = new BaseItemAdapter<ClassEntity>(this, classList, R.layout.class_list_item_pop) {
            @Override
            public void convert(ViewHolder viewHelper, final int position, ClassEntity item) {
                // Chosen classes render white text on the blue shape; the others use the gray
                // selector colors and background.
                final TextView nameView = (TextView) viewHelper.findView(R.id.class_item_name);
                viewHelper.setText(R.id.class_item_name, item.getRemark());
                if (item.isChoose()) {
                    nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
                    nameView.setBackgroundResource(R.drawable.blue_shape_radius_default);
                } else {
                    nameView.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
                    nameView.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
                }
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the entity by position from classList and flips its flag;
                        // notifyDataSetChanged then re-runs convert so the item's colors follow
                        // the new state.
                        ClassEntity entity = classList.get(position);
                        if (entity.isChoose()) {
                            entity.setChoose(false);
                        } else {
                            entity.setChoose(true);
                        }
                        classAdapter.notifyDataSetChanged();

                    }
                });
            }
        };
        listView.setAdapter(classAdapter);
        // More than five classes caps the list at 400dp so it scrolls; five or fewer wrap their
        // content.
        if (classList != null && classList.size() > 5) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dpToPx(context, 400));
            listView.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            listView.setLayoutParams(layoutParams);
        }
        window.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the selection from scratch each time, so classes unchecked since the
                // last confirm are dropped.
                selectedClasses.clear();
                selectedClassNames = "";
                if (classList != null && classList.size() > 0) {
                    for (int i = 0; i < classList.size(); i++) {
                        if (classList.get(i).isChoose()) {
                            selectedClasses.add(classList.get(i));
                            // The first name is used as is and each later one is appended after "
                            // 、".
                            if (selectedClassNames.isEmpty()) {
                                selectedClassNames = classList.get(i).getRemark();
                            } else {
                                selectedClassNames = selectedClassNames + " 、" + classList.get(i).getRemark();
                            }
                        }
                    }
                }
                classEditText.setText(selectedClassNames);
                if (selectedClasses != null && selectedClasses.size() > 0) {
                    // The subject field shows the name of the first selected class only; with no
                    // class chosen it keeps its previous text.
                    subjectEditText.setText(selectedClasses.get(0).getName());
                }
                dialog.cancel();
            }
        });
        // Cancelling leaves selectedClasses and the class field as they were, while flags toggled
        // in this session stay set on the entities.
        window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Opens a five-wheel picker for year, month, day, hour and minute, starts it at the previous
     * finishTime or the current time, and on confirm stores the choice only when it lies after the
     * current time.
     */
    private void showDateDialog() {
        AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(this, R.style.DateAlertDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.date_time_pop_layout, null);
        dailogBuilder.setView(view);

        final AlertDialog dialog = dailogBuilder.create();
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimBottom);
        window.setAttributes(lp);

        Calendar calendar = Calendar.getInstance();//当前时间
        // A previously confirmed finishTime is parsed back so reopening the dialog shows it;
        // otherwise the current time is used, with Calendar.MONTH shifted by one because it counts
        // from 0.
        if (finishTime != null) {
            selectedYear = DateUtil.getYear(DateUtil.parseChineseDateTime(finishTime));
            selectedMonth = DateUtil.getMonth(DateUtil.parseChineseDateTime(finishTime));
            selectedDay = DateUtil.getDay(DateUtil.parseChineseDateTime(finishTime));
            selectedHour = DateUtil.getHour(DateUtil.parseChineseDateTime(finishTime));
            selectedMinute = DateUtil.getMinute(DateUtil.parseChineseDateTime(finishTime));
        } else {
            selectedYear = calendar.get(Calendar.YEAR);
            selectedMonth = calendar.get(Calendar.MONTH) + 1;
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
            selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
            selectedMinute = calendar.get(Calendar.MINUTE);
        }

        // 年
        yearWheel = (WheelView) window.findViewById(R.id.new_year);
        initYearWheel();

        // 月
        monthWheel = (WheelView) window.findViewById(R.id.new_month);
        initMonthWheel();

        // 日
        dayWheel = (WheelView) window.findViewById(R.id.new_day);
        // The day wheel is built after selectedYear and selectedMonth are known, since its length
        // depends on them.
        initDayWheel(selectedYear, selectedMonth);

        // 小时
        hourWheel = (WheelView) window.findViewById(R.id.new_hour);
        initHourWheel();

        // 分钟
        minuteWheel = (WheelView) window.findViewById(R.id.new_mins);
        initMinuteWheel();

        // Wheel indexes are values minus each adapter's start: the year wheel starts at 1950,
        // month, day and hour at 1, and minute at 0; for example index 3 on the month wheel is
        // month 4.
        yearWheel.setCurrentItem(selectedYear - 1950);
        monthWheel.setCurrentItem(selectedMonth - 1);
        dayWheel.setCurrentItem(selectedDay - 1);
        hourWheel.setCurrentItem(selectedHour - 1);
        minuteWheel.setCurrentItem(selectedMinute);

        yearWheel.setVisibleItems(7);
        monthWheel.setVisibleItems(7);
        dayWheel.setVisibleItems(7);
        hourWheel.setVisibleItems(7);
        minuteWheel.setVisibleItems(7);

        // Changing year or month rebuilds the day wheel so it has the right number of days, e.g.
        // month 2 of a leap year gives 29 entries; day, hour and minute have no listeners and are
        // read only on confirm.
        yearWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedYear = newValue + 1950;
                initDayWheel(selectedYear, selectedMonth);
            }
        });

        monthWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedMonth = newValue + 1;
                initDayWheel(selectedYear, selectedMonth);
            }
        });

        TextView subtmit = (TextView) window.findViewById(R.id.set);
        TextView cancel = (TextView) window.findViewById(R.id.cancel);
        subtmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the text from the wheel indexes with the same offsets; month and day
                // are padded to two digits while hour and minute are not, so hour index 8 and
                // minute index 5 give " 9:5".
                String finishDate = yearWheel.getCurrentItem() + 1950 + "年" + DateUtil.padTwoDigits((monthWheel.getCurrentItem() + 1))
                        + "月" + DateUtil.padTwoDigits((dayWheel.getCurrentItem() + 1) ) + "日";
                String finishHour = " " + (hourWheel.getCurrentItem() + 1) + ":" + (minuteWheel.getCurrentItem());
                String selectFinishTime = finishDate + finishHour;
                long time = DateUtil.parseChineseDateTime(selectFinishTime);
                long currentTime = System.currentTimeMillis();
                // Only a time strictly later than now is accepted; otherwise a toast is shown and
                // the dialog stays open for another choice.
                if (time > currentTime) {
                    finishTime = finishDate + finishHour;
                    finishTimeEditText.setText(finishTime);
                    dialog.cancel();
                } else {
                    ToastUtils.show(getString(R.string.add_leave_toast_more_current_time));
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        LinearLayout viewNone = (LinearLayout) window.findViewById(R.id.view_none);
        // Any touch on the view_none area closes the dialog; returning false lets the touch
        // continue to other handlers.
        viewNone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.cancel();
                return false;
            }
        });
    }

    /**
     * Years run from 1950 to the year after the current one, and the wheel wraps around at both
     * ends.
     */
    private void initYearWheel() {
        Calendar calendar = Calendar.getInstance(); //获取当前对象
        int currenyYear = calendar.get(Calendar.YEAR); //当前年
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(this, 1950, currenyYear + 1);
        yearAdapter.setLabel(" 年");
        yearAdapter.setTextSize(15);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setCyclic(true);
    }

    private void initMonthWheel() {
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(this, 1, 12, "%02d");
        monthAdapter.setLabel(" 月");
        monthAdapter.setTextSize(15);
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCyclic(true);
    }

    /**
     * Called on opening and whenever year or month changes; each call installs a new adapter with
     * getDaysInMonth entries.
     */
    private void initDayWheel(int year, int month) {
        NumericWheelAdapter dayAdapter = new NumericWheelAdapter(this, 1, getDaysInMonth(year, month), "%02d");
        dayAdapter.setLabel(" 日");
        dayAdapter.setTextSize(15);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCyclic(true);
    }

    /**
     * Hours are listed 1 to 24, so the wheel index is the hour minus one both when prefilling and
     * when reading the wheel.
     */
    private void initHourWheel() {
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 1, 24, "%02d");
        hourAdapter.setLabel(" 时");
        hourAdapter.setTextSize(15);
        hourWheel.setViewAdapter(hourAdapter);
        hourWheel.setCyclic(true);
    }

    private void initMinuteWheel() {
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        minuteAdapter.setLabel(" 分");
        minuteAdapter.setTextSize(15);
        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.setCyclic(true);
    }

    /**
     * Leap rule: divisible by 4 but not by 100, or divisible by 400; e.g. 1900 gives February 28
     * days and 2000 gives 29. Any month other than 1, 3, 5, 7, 8, 10, 12 and 2 falls to 30,
     * including values outside 1 to 12.
     */
    private int getDaysInMonth(int year, int month) {
        boolean isLeapYear = ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) ? true : false;
        int daysOfMonth;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                daysOfMonth = 31;
                break;
            case 2:
                daysOfMonth = isLeapYear ? 29 : 28;
                break;
            default:
                daysOfMonth = 30;
        }
        return daysOfMonth;
    }
}
