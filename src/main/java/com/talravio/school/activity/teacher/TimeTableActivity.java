/*
 * Shows a teacher's class timetable as a grid: a time column followed by Monday to Friday columns,
 * with one row per lesson time slot under a header row. initWidget builds the title bar, today's
 * weekday, the header titles and the list adapter, then requests the schedule for the user's
 * class. The reply arrives in onMessageResult, which hands the body to parseTimeTable. Parsing
 * merges the "time" slots with the "table" lessons into timeTableList, picks the lesson to
 * highlight, chooses fixed or weighted column widths, and inserts a blank header entry at index 0
 * before refreshing the adapter. updateEmptyView then shows either the grid or an empty or offline
 * message.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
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
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.TimeTableEntity;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.GsonUtil;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/***
 * 教师端 课程表列表页面
 */
public class TimeTableActivity extends BaseActivity {
    /**
     * Holds the whole grid. It is hidden whenever timeTableList is empty, so the empty layout
     * shows instead.
     */
    @ViewInject(id = R.id.timetable_horizonalScrollView)
    private HorizontalScrollView horizontalScrollView;
    @ViewInject(id = R.id.timetable_lv)
    private ListView listView;
    @ViewInject(id = R.id.timetable_emptylayout)
    private EmptyLayout emptyLayout;
    /**
     * Read in initData. loadTimeTable sends no request while this is null.
     */
    private LoginBean loginBean;
    /**
     * Built once in initAdapter and reused. parseTimeTable pushes the merged rows into it with
     * setItems.
     */
    private BaseItemAdapter<TimeTableEntity> adapter;
    /**
     * Adapter rows. After a successful load, index 0 is a blank header entry and index n is time
     * slot n. Each slot's own list holds five weekday cells, with Monday at index 0. The same list
     * instance is passed to TimeTableMyActivity from the title bar.
     */
    private ArrayList<TimeTableEntity> timeTableList = new ArrayList<>();
    //当前课程所在的行，-1表示没有
    private int currentLessonIndex = -1;
    //今天是星期几（Calendar.DAY_OF_WEEK）
    private int weekDay;
    /**
     * Six labels: the time column caption, then Monday to Friday. Its length sets how many cells
     * each row draws and feeds the column-width choice in parseTimeTable.
     */
    private String[] weekTitles;

    /**
     * Computed in parseTimeTable before setItems, so the first render after a load already uses
     * it. With weight 6, every weekday column takes an equal share of the width left after the
     * time column.
     */
    private int columnWeight = 0;//每列所占的宽度比重,0表示设置为固定宽度,大于0表示按权重分配

    @Override
    public void initLayout() {
        setContentView(R.layout.timetable_activity);
    }

    @Override
    public void initData() {
        // This is the session user stored under "APP_USER_KEY". Its user_info supplies the class
        // id that loadTimeTable sends.
        loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");

    }

    @Override
    public void initWidget() {
        initTitleBar();
        initWeekDay();
        // initTitles must run before loadTimeTable. It creates the adapter that parseTimeTable
        // fills and the weekTitles that parseTimeTable measures for column widths.
        initTitles();
        loadTimeTable(false);
        initExtra();
    }

    private void initWeekDay() {
        Calendar c = Calendar.getInstance();
        // Calendar numbers the days Sunday = 1 to Saturday = 7. The highlight logic converts this
        // to the Monday-first columns and lists.
        weekDay = c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Only sends the request; the reply comes back through onMessageResult, which hides the
     * loading indicator. The indicator is not shown when isRefresh is true. If loginBean is null,
     * nothing happens at all, including no loading indicator.
     */
    private void loadTimeTable(boolean isRefresh) {
        if (loginBean != null) {
            if (!isRefresh) {
                showDefaultLoading();
            }
            TeacherApi.getCourseSchedule(this, loginBean.getUser_info().getCg_id());
        }
    }

    private void initExtra() {

    }

    private void initTitleBar() {
        // The right title button opens TimeTableMyActivity with timeTableList as an extra. Before
        // a load finishes, that list is empty.
        TitleBarHelper.createTimetableThisClassTitle(this).setRightClickListener(new TitleBar.OnRightClickListener() {
            @Override
            public void onClick(View v, Object... params) {

                Intent intent = new Intent(activity, TimeTableMyActivity.class);
                intent.putExtra("timeTableList", timeTableList);
                startActivity(intent);
            }
        });
    }

    private void initTitles() {
        weekTitles = new String[]{getString(R.string.timetable_week), getString(R.string.timetable_monday), getString(R.string.timetable_tuesday),
                getString(R.string.timetable_wednesday), getString(R.string.timetable_thursday), getString(R.string.timetable_friday)};
        initAdapter();
    }

    private void initAdapter() {

        // Every row is rebuilt from scratch: removeAllViews clears cells left from a recycled row
        // before new ones are added. Position 0 draws the titles. Every other position draws a
        // time cell plus one course cell per weekday.
        adapter = new BaseItemAdapter<TimeTableEntity>(TimeTableActivity.this, timeTableList, R.layout.exam_stu_all_list_item) {
            @Override
            public void convert(ViewHolder helper, final int position, TimeTableEntity item) {
                Logger.errorTagged("TimeTableActivity", position + "");
                LinearLayout linearLayoutList = (LinearLayout) helper.findView(R.id.exam_stu_all_item_ll);
                View childView = null;
                linearLayoutList.removeAllViews();
                if (position == 0) {
                    for (int i = 0; i < weekTitles.length; i++) {
                        TextView tv = new TextView(context);
                        tv.setMinWidth(ScreenUtils.dpToPx(context, 80));
                        tv.setGravity(Gravity.CENTER);
                        tv.setText(weekTitles[i]);
                        tv.setTextColor(ContextCompat.getColor(context, R.color.gray_1b));
                        tv.setTextSize(16);
                        childView = tv;

                        // The first column wraps its content in both header and body rows. The
                        // others use the weighted or fixed 90dp width chosen by columnWeight, so
                        // header and body columns get the same widths.
                        if (i == 0) {
                            childView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        } else {
                            if (columnWeight > 0) {
                                //分配宽度
                                childView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeight));
                            } else {
                                //直接设置宽度
                                childView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.dpToPx(context, 90), ViewGroup.LayoutParams.WRAP_CONTENT));
                            }
                        }
                        linearLayoutList.addView(childView);
                        linearLayoutList.setBackgroundResource(R.color.gray_f8);
                    }
                } else {
                    linearLayoutList.setBackgroundResource(R.color.white);
                    ArrayList<TimeTableEntity> timeTableEntityList = item.getList();
                    // A row whose list is null or empty draws no cells at all.
                    if (timeTableEntityList != null && timeTableEntityList.size() > 0) {
                        for (int i = 0; i < weekTitles.length; i++) {
                            // With the five-entry list built by parseTimeTable, i runs from 0 to 5
                            // and all six cells are drawn. A shorter list stops after its last
                            // weekday.
                            if (i <= timeTableEntityList.size()) {
                                if (i == 0) {
                                    childView = LayoutInflater.from(context).inflate(R.layout.timetable_time_list_item, null);
                                    TextView tv_time_order = ((TextView) childView.findViewById(R.id.time_order_tv));
                                    TextView tv_start_time = ((TextView) childView.findViewById(R.id.start_time_tv));
                                    TextView tv_end_time = ((TextView) childView.findViewById(R.id.end_time_tv));
                                    // position equals the 1-based slot number, because the header
                                    // occupies position 0.
                                    tv_time_order.setText(position + "");
                                    tv_start_time.setText(item.getStart_time());
                                    tv_end_time.setText(item.getEnd_time());
                                } else {
                                    childView = LayoutInflater.from(context).inflate(R.layout.timetable_course_list_item, null);
                                    LinearLayout lin_courses = (LinearLayout) childView.findViewById(R.id.timetable_coure_ll);
                                    TextView tv_course_name = ((TextView) childView.findViewById(R.id.course_name_tv));
                                    TextView tv_teacher_name = ((TextView) childView.findViewById(R.id.teacher_name_tv));
                                    // Column i shows weekday entry i - 1; for example, column 1 is
                                    // Monday at index 0. Placeholder entries have no course name,
                                    // so their cell keeps the layout's default text.
                                    TimeTableEntity timeTableEntity = timeTableEntityList.get(i - 1);
                                    if (timeTableEntity != null && timeTableEntity.getCourse_name() != null) {
                                        tv_course_name.setText(timeTableEntity.getCourse_name());
                                        tv_teacher_name.setText(timeTableEntity.getRealname());
                                    }
                                    // Calendar numbers Monday as 2, so column i is today when
                                    // weekDay == i + 1. For example, Wednesday (weekDay 4)
                                    // highlights column 3, but only in the row whose position
                                    // equals currentLessonIndex.
                                    if (weekDay == i + 1 && currentLessonIndex == position) {
                                        lin_courses.setBackgroundResource(R.drawable.blue_radius_shape_default);
                                        tv_course_name.setTextColor(ContextCompat.getColor(context, R.color.white));
                                        tv_teacher_name.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    } else {
                                        lin_courses.setBackgroundResource(R.drawable.gray_radius_shape_default);
                                        tv_course_name.setTextColor(ContextCompat.getColor(context, R.color.gray_8a));
                                        tv_teacher_name.setTextColor(ContextCompat.getColor(context, R.color.gray_8a));
                                    }
                                }
                                if (i == 0) {
                                    childView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                } else {
                                    if (columnWeight > 0) {
                                        //分配宽度
                                        childView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columnWeight));
                                    } else {
                                        //直接设置宽度
                                        childView.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.dpToPx(context, 90), ViewGroup.LayoutParams.WRAP_CONTENT));
                                    }
                                }
                                linearLayoutList.addView(childView);
                            }
                        }
                    }
                }
            }
        };
        listView.setAdapter(adapter);
    }


    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {

        }
    }


    @Override
    protected void onMessageResult(String status, int action, String msg, Object result) {
        // The loading indicator is hidden for every action, including ones this screen ignores.
        hideLoading();
        switch (action) {
            // For the schedule action, a "200" status means msg carries the response body to
            // parse. Otherwise msg is shown as a toast when it is non-empty. updateEmptyView runs
            // in both cases, so a failed load still shows the empty or offline message.
            case 530:
                if ("200".equals(status)) {
                    if (msg != null) {
                        parseTimeTable(msg);
                    }
                } else if (!StringUtils.isEmpty(msg)) {
                    ToastUtils.show(msg);
                }
                updateEmptyView();
                break;
            default:
                break;
        }

    }

    /**
     * Expects a "success" status and a data object with two arrays. "time" lists the slots with
     * sequence, start and end times; "table" lists lessons with sequence and week. Any exception,
     * such as a missing data object or a week outside 1 to 5, is caught and printed. Rows added
     * before the exception stay in the list, and the adapter is not updated.
     */
    private void parseTimeTable(String result) {
        try {
            JSONObject jsResultObj = new JSONObject(result);
            String status = jsResultObj.optString("status");
            if ("success".equals(status)) {
                JSONObject jsonDataObj = jsResultObj.optJSONObject("data");
                ArrayList<TimeTableEntity> timeTableEntityArrayList = (ArrayList<TimeTableEntity>) GsonUtil.parseObject(jsonDataObj.optJSONArray("table"), TimeTableEntity.class);
                ArrayList<TimeTableEntity> timeEntityArrayList = (ArrayList<TimeTableEntity>) GsonUtil.parseObject(jsonDataObj.optJSONArray("time"), TimeTableEntity.class);
                // If either array is missing or empty, no rows are built and the list stays empty,
                // so updateEmptyView shows the empty layout.
                if (timeEntityArrayList != null && timeEntityArrayList.size() > 0 && timeTableEntityArrayList != null && timeTableEntityArrayList.size() > 0) {
                    for (int j = 0; j < timeEntityArrayList.size(); j++) {
                        TimeTableEntity timeTableEntity = new TimeTableEntity();
                        timeTableEntity.setCt_id(timeEntityArrayList.get(j).getCt_id());
                        timeTableEntity.setSequence(timeEntityArrayList.get(j).getSequence());
                        timeTableEntity.setStart_time(timeEntityArrayList.get(j).getStart_time());
                        timeTableEntity.setEnd_time(timeEntityArrayList.get(j).getEnd_time());

                        // Five blank placeholders, Monday to Friday, make sure every weekday cell
                        // exists even without a lesson. Blank entries have a null course name,
                        // which both the adapter and updateCurrentLesson test for.
                        ArrayList<TimeTableEntity> courseList = new ArrayList<TimeTableEntity>(5);
                        //把默认的课程先添加进去
                        courseList.add(new TimeTableEntity());
                        courseList.add(new TimeTableEntity());
                        courseList.add(new TimeTableEntity());
                        courseList.add(new TimeTableEntity());
                        courseList.add(new TimeTableEntity());

                        // A lesson whose sequence matches this slot takes the slot's times and
                        // replaces the placeholder at week - 1; for example, week "3" lands at
                        // index 2 (Wednesday). A later lesson with the same sequence and week
                        // overwrites an earlier one. Lessons with no matching slot are never
                        // shown.
                        for (int i = 0; i < timeTableEntityArrayList.size(); i++) {
                            if (timeEntityArrayList.get(j).getSequence().equals(timeTableEntityArrayList.get(i).getSequence())) {
                                TimeTableEntity data = timeTableEntityArrayList.get(i);
                                data.setStart_time(timeEntityArrayList.get(j).getStart_time());
                                data.setEnd_time(timeEntityArrayList.get(j).getEnd_time());
                                courseList.set(Integer.valueOf(data.getWeek()) - 1, data);
                            }
                        }
                        timeTableEntity.setList(courseList);
                        timeTableList.add(timeTableEntity);
                    }
                }
                //设置课程表的当前时间课表
                updateCurrentLesson(timeEntityArrayList);
                if (weekTitles != null) {
                    int screenWidth = ScreenUtils.getScreenWidth(this);//获得屏幕宽度
                    // Weights are used only when all six columns fit at 90dp. A 1440px screen at
                    // 2x density gives 1440 / 180 = 8, and 6 < 8, so weight 6. A 1080px screen at
                    // 3x gives 1080 / 270 = 4, so columns stay a fixed 90dp and the grid scrolls
                    // horizontally.
                    if (weekTitles.length < screenWidth / ScreenUtils.dpToPx(context, 90)) {//判断需要分配的宽度
                        columnWeight = weekTitles.length;//分配时需要按列数分配权重
                    } else {
                        columnWeight = 0;
                    }
                }
                if (timeTableList != null && timeTableList.size() > 0) {
                    // This blank entry becomes the header row drawn by the adapter's position-0
                    // branch.
                    timeTableList.add(0, new TimeTableEntity());
                    adapter.setItems(timeTableList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets currentLessonIndex to the adapter position of the lesson to highlight today; slot k
     * sits at k + 1 once the header is added. The first slot counts if now is not past its end.
     * Any later slot k counts if now is after slot k - 1 ends and no later than slot k ends. If
     * the first slot is still ahead but empty, the first later slot that has a course is taken
     * instead.
     */
    private void updateCurrentLesson(ArrayList<TimeTableEntity> timeEntityList) {
        if (timeEntityList != null && timeEntityList.size() > 0 && timeTableList != null && timeTableList.size() > 0) {
            boolean isCurrentLesson = true;
            for (int k = 0; k < timeEntityList.size(); k++) {
                //课程列表下标0对应星期一（DAY_OF_WEEK为2）
                if (weekDay > 1 && weekDay - 1 <= timeTableList.get(k).getList().size()) {
                    TimeTableEntity timeTableEntity = timeTableList.get(k).getList().get(weekDay - 2);
                    long currentMillis = System.currentTimeMillis();
                    // Each slot's end time is joined with today's date, so it can be compared with
                    // the current time in milliseconds.
                    long sessionEndMillis = DateUtil.parseChineseDateTime(DateUtil.formatChineseDate(System.currentTimeMillis()) + " " + timeEntityList.get(k).getEnd_time());
                    if (k == 0) {
                        if (currentMillis <= sessionEndMillis) {
                            if (timeTableEntity.getCourse_name() != null) {
                                currentLessonIndex = k + 1;
                                return;
                            } else {
                                // The first slot is empty and not yet over. The flag makes the
                                // following iterations take the next slot that has a course,
                                // without comparing times.
                                isCurrentLesson = false;
                            }

                        }
                    } else {
                        if (!isCurrentLesson) {
                            if (timeTableEntity.getCourse_name() != null) {
                                currentLessonIndex = k + 1;
                                return;
                            }
                        } else {
                            long previousEndMillis = DateUtil.parseChineseDateTime(DateUtil.formatChineseDate(System.currentTimeMillis()) + " " + timeEntityList.get(k - 1).getEnd_time());
                            // Example: slots end at 08:45 and 09:40, and it is 09:10 on a
                            // Wednesday. At k = 1, 08:45 < 09:10 <= 09:40, so if Wednesday's
                            // second slot has a course, currentLessonIndex becomes 2. The loop
                            // stops here even when that slot is empty, leaving no highlight. After
                            // the last slot ends nothing matches, and the index keeps its earlier
                            // value.
                            if (currentMillis > previousEndMillis && currentMillis <= sessionEndMillis) {
                                if (timeTableEntity.getCourse_name() != null) {
                                    currentLessonIndex = k + 1;
                                }
                                return;
                            }
                        }
                    }
                } else {
                    currentLessonIndex = -1;
                }

            }
        }
    }

    private void updateEmptyView() {
        if (timeTableList != null && timeTableList.size() > 0) {
            horizontalScrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            horizontalScrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Offline case: shows error type 1 with the network message, and tapping the layout
            // opens the system settings through SystemHelper.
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
                // Online with no rows: tapping the layout retries the load with the loading
                // indicator shown.
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                emptyLayout.setErrorMessage(getString(R.string.empty_no_timetable_info));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadTimeTable(false);
                    }
                });

            }
        }
    }
}
