/*
 * Builds the logged-in teacher's weekly timetable as a grid. Row 0 of timeTableList is an empty
 * entity drawn as the weekday header, and every other row is one session holding its start time,
 * end time and five day slots from Monday to Friday. Rows come either ready-made through the
 * intent or from TeacherApi, whose reply onMessageResult turns into that shape in parseTimeTable.
 * initWidget reads the weekday and builds the titles, the column weight and the adapter before
 * rows are loaded or marked. markCurrentCourse chooses the session row to highlight in today's
 * column. It runs while the list has no header row, because it reads rows by session index, and
 * the header is inserted afterwards.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * @功能描述: 课程表二级页面 -- 我的课程表
 */

public class TimeTableMyActivity extends BaseActivity {
    // 课程表横向滑动器
    @ViewInject(id = R.id.timetable_horizonalScrollView)
    private HorizontalScrollView timeTableScrollView;

    // 课程表ListView
    @ViewInject(id = R.id.timetable_lv)
    private ListView timeTableListView;

    // 空白视图控件
    @ViewInject(id = R.id.timetable_emptylayout)
    private EmptyLayout emptyLayout;

    // 登录用户实体
    private LoginBean loginUser;

    // 课程表数据：首行为星期标题，其余每行为一节课的时间和各天课程
    private ArrayList<TimeTableEntity> timeTableList  = new ArrayList<>();

    // 课程表适配器
    private BaseItemAdapter<TimeTableEntity> timeTableAdapter;

    // 记录星期几
    private int currentWeekDay;
    // 标题
    private String[] weekTitles;
    // 持有一节高亮课程所在行索引
    private int highlightedRow = -1;
    // 持有标题所占weight值
    private int weekColumnWeight = 0;

    @Override
    public void initLayout() {
        setContentView(R.layout.timetable_activity);
    }

    @Override
    public void initData() {
        // If no user is stored, loginUser stays null and loadTimeTable sends no request.
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        // A caller may pass ready-made rows here. In that case initWidget makes no request and the
        // rows are shown as given; without them the empty list is kept for the server's rows.
        if (getIntent().getSerializableExtra("timeTableList") != null) {
            timeTableList = (ArrayList<TimeTableEntity>) getIntent().getSerializableExtra("timeTableList");
        }
    }

    /**
     * The weekday is read before any row is marked. initWeekTitles creates the adapter over
     * timeTableList before the branch below fills or reorders that list.
     */
    @Override
    public void initWidget() {
        // 头部标签点击事件
        bindTopBarClick();

        // 得到当前星期
        readCurrentWeekDay();

        //标题
        initWeekTitles();

        if (timeTableList == null || timeTableList.size() == 0) {
            // 加载课程表
            loadTimeTable(false);
        } else {
            // The passed rows start with the header row; each session row carries its own times.
            timeTableList.remove(0);
            // Called with the header removed, so that row i of timeTableList is session i of the
            // list it is given. The header goes back in afterwards, and highlightedRow already
            // allows for it.
            markCurrentCourse(timeTableList);
            timeTableList.add(0, new TimeTableEntity());
        }

        onPostSetup();
    }

    private void readCurrentWeekDay() {
        // 定制日历, 读取星期值
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers the days from Sunday = 1 to Saturday = 7, so Monday is 2; both the cell
        // binding and markCurrentCourse rely on this numbering.
        currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 加载课程表
     *
     * @param isRefreshed 标记是下拉还是第一次进入
     */
    private void loadTimeTable(boolean isRefreshed) {
        // Requests by the user's getCg_id(). Without a login user nothing is sent and nothing on
        // screen changes.
        if (loginUser != null) {
            if (!isRefreshed) {
               showDefaultLoading();
            }
            // 根据班级获取课程表
            TeacherApi.getCourseSchedule(TimeTableMyActivity.this, loginUser.getUser_info().getCg_id());
        }
    }

    private void onPostSetup() {
    }

    /**
     * 头部按钮点击事件
     */
    private void bindTopBarClick() {
        // The right title-bar button opens TimeTableActivity without finishing this screen.
        TitleBarHelper.createTimetableMyClassTitle(this).setRightClickListener(new TitleBar.OnRightClickListener() {
            @Override
            public void onClick(View rightIcon, Object... views) {
                Intent intent = new Intent(context,TimeTableActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化网格头部
     */
    private void initWeekTitles() {
        // There are six titles: the first heads the time column and the other five match the five
        // day slots of each session row. Their count drives the column loops in the adapter.
        weekTitles = new String[]{getString(R.string.timetable_week), getString(R.string.timetable_monday),
                getString(R.string.timetable_tuesday), getString(R.string.timetable_wednesday),
                getString(R.string.timetable_thursday), getString(R.string.timetable_friday)};
        computeWeekColumnWidth();
        // 为适配器绑定数据
        setupAdapter();
    }

    /**
     * 根据屏幕宽度确定列宽度
     */
    private void computeWeekColumnWidth() {
        if (weekTitles != null) {
            int width = ScreenUtils.getScreenWidth(this);
            // Weights are used only when six columns of 90 dp fit, counted with integer division.
            // On a 1080 px screen where 90 dp is 270 px, 1080 / 270 = 4, and 6 < 4 fails, so the
            // columns keep a fixed 90 dp width inside the horizontal scroller. On a 2560 px screen
            // where 90 dp is 180 px the result is 14, so the day columns share the width.
            if (weekTitles.length < width / ScreenUtils.dpToPx(context, 90.0F)) {
                // Every day column gets this same weight, so only the equal split matters, not the
                // value 6.
                weekColumnWeight = weekTitles.length;
            } else {
                weekColumnWeight = 0;
            }
        }
    }

    /**
     * 为适配器绑定数据
     */
    private void setupAdapter() {
        // Each bind rebuilds the row's cells from scratch. The header and the body use the same
        // width rule for each column index, so the columns line up.
        timeTableAdapter = new BaseItemAdapter<TimeTableEntity>(this, timeTableList, R.layout.exam_stu_all_list_item) {
            @Override
            public void convert(ViewHolder holder, int position, TimeTableEntity item) {
                Logger.errorTagged("TimeTableMyActivity", position + "");
                //课表
                LinearLayout ll = (LinearLayout) holder.findView(R.id.exam_stu_all_item_ll);
                // The row view may be reused, so cells left from its previous item are removed
                // first; without this, columns would pile up on every bind.
                ll.removeAllViews();

                // Position 0 is the header placeholder: its entity carries no data, and only the
                // titles are drawn.
                if (position == 0) {
                    for (int i = 0; i < weekTitles.length; i++) {
                        // 循环标题集合
                        TextView tv = new TextView(context);
                        tv.setMinWidth(ScreenUtils.dpToPx(context, 80.0F));
                        // 居中
                        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        tv.setText(weekTitles[i]);
                        tv.setTextColor(ContextCompat.getColor(context, R.color.gray_1b));
                        // 文本大小
                        tv.setTextSize(16);

                        LinearLayout.LayoutParams lp;
                        if (i == 0) {
                            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        } else if (weekColumnWeight > 0) {
                            lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weekColumnWeight);
                        } else {
                            lp = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(context, 90.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
                        }
                        tv.setLayoutParams(lp);
                        // 添加一列
                        ll.addView(tv);
                        ll.setBackgroundResource(R.color.gray_f8);
                    }
                } else {
                    ll.setBackgroundResource(R.color.white);
                    ArrayList<TimeTableEntity> timeTableEntities = item.getList();
                    if (timeTableEntities != null && timeTableEntities.size() > 0) {
                        for (int i = 0; i < weekTitles.length; i++) {
                            // 循环标题集合
                            if (i <= timeTableEntities.size()) {
                                View view = null;
                                if (i == 0) {
                                    view = LayoutInflater.from(context).inflate(R.layout.timetable_time_list_item, null);
                                    TextView time_order = (TextView) view.findViewById(R.id.time_order_tv);
                                    TextView start_time_tv = (TextView) view.findViewById(R.id.start_time_tv);
                                    TextView end_time_tv = (TextView) view.findViewById(R.id.end_time_tv);
                                    // The session number shown is the adapter position. The header
                                    // pushes the first session to position 1, which displays "1".
                                    time_order.setText(position + "");
                                    start_time_tv.setText(item.getStart_time());
                                    end_time_tv.setText(item.getEnd_time());
                                } else {
                                    view = LayoutInflater.from(context).inflate(R.layout.timetable_course_list_item, null);
                                    LinearLayout timetable_coure_ll = (LinearLayout) view.findViewById(R.id.timetable_coure_ll);
                                    TextView course_name_tv = (TextView) view.findViewById(R.id.course_name_tv);
                                    TextView teacher_name_tv = (TextView) view.findViewById(R.id.teacher_name_tv);
                                    TimeTableEntity timeTableEntity = timeTableEntities.get(i - 1);
                                    if (timeTableEntity != null && timeTableEntity.getCourse_name() != null) {
                                        // A slot is filled only when it has a course and its real
                                        // name equals the logged-in user's; other slots stay as
                                        // empty boxes. course_name_tv shows getCg_name() and
                                        // teacher_name_tv shows the course name.
                                        if (loginUser.getRealname() != null && timeTableEntity.getRealname() != null && loginUser.getRealname().equals(timeTableEntity.getRealname())) {
                                            course_name_tv.setText(timeTableEntity.getCg_name());
                                            teacher_name_tv.setText(timeTableEntity.getCourse_name());
                                        }
                                    }
                                    // Column 1 is Monday, which is Calendar value 2, hence i + 1.
                                    // Only today's column in the row chosen by markCurrentCourse
                                    // gets the blue style, and all other cells get the gray one.
                                    if (currentWeekDay == i + 1 && highlightedRow == position) {
                                        timetable_coure_ll.setBackgroundResource(R.drawable.blue_radius_shape_default);
                                        course_name_tv.setTextColor(ContextCompat.getColor(context, R.color.white));
                                        teacher_name_tv.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    } else {
                                        timetable_coure_ll.setBackgroundResource(R.drawable.gray_radius_shape_default);
                                        course_name_tv.setTextColor(ContextCompat.getColor(context, R.color.gray_8a));
                                        teacher_name_tv.setTextColor(ContextCompat.getColor(context, R.color.gray_8a));
                                    }
                                }

                                LinearLayout.LayoutParams lp;
                                // 第0列（时间列）宽度自适应
                                if (i == 0) {
                                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                } else if (weekColumnWeight > 0) { // 均分
                                    lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weekColumnWeight);
                                } else {
                                    lp = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(context, 90.0F), LinearLayout.LayoutParams.WRAP_CONTENT);
                                }
                                view.setLayoutParams(lp);
                                // 添加一列
                                ll.addView(view);
                            }
                        }
                    }
                }
            }
        };
        timeTableListView.setAdapter(timeTableAdapter);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    protected void onMessageResult(String status, int action, String msg, Object result) {
        // The loading indicator is hidden for every message, but only action 530 is handled.
        hideLoading();
        switch (action) {
            case 530:
                if ("200".equals(status)) {
                    // For this request the raw JSON reply is read from msg rather than from
                    // result. updateEmptyState runs after both the success and the failure
                    // outcome.
                    if(msg!= null) {
                        // 解析课表
                        parseTimeTable(msg);
                    }
                } else {
                    if(!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }
                //展示空界面
                updateEmptyState();
                break;
        }
    }

    /**
     * Expects an object with status "success" and a data object holding two arrays: "time", one
     * entry per session, and "table", one entry per lesson with a sequence and a week value. Any
     * exception, such as a missing data object or a week value that is not a number from 1 to 5,
     * is caught at the end. In that case the header insert and setItems are skipped for this
     * reply.
     */
    private void parseTimeTable(String timetable){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(timetable);
            String status = jsonObject.optString("status");
            if ("success".equals(status)) {
                JSONObject jsonData = jsonObject.optJSONObject("data");

                //总课表
                ArrayList<TimeTableEntity> lessons = (ArrayList<TimeTableEntity>) GsonUtil.parseObject(jsonData.optJSONArray("table"), TimeTableEntity.class);
                //总课程时间表
                ArrayList<TimeTableEntity> times = (ArrayList<TimeTableEntity>) GsonUtil.parseObject(jsonData.optJSONArray("time"), TimeTableEntity.class);

                //课表时间在前 内容在后
                if (times != null && times.size() > 0 && lessons != null && lessons.size() > 0) {
                    for (int i = 0; i < times.size(); i++) {
                        TimeTableEntity timeTable = new TimeTableEntity();
                        timeTable.setCt_id(times.get(i).getCt_id());
                        timeTable.setSequence(times.get(i).getSequence());
                        timeTable.setStart_time(times.get(i).getStart_time());
                        timeTable.setEnd_time(times.get(i).getEnd_time());
                        //每节课所有没数据的课表数据
                        ArrayList<TimeTableEntity> lists = new ArrayList<TimeTableEntity>(5);
                        // Five placeholders are created, one per weekday, so days without a lesson
                        // still draw an empty cell and indexes 0 to 4 can be set.
                        lists.add(new TimeTableEntity());
                        lists.add(new TimeTableEntity());
                        lists.add(new TimeTableEntity());
                        lists.add(new TimeTableEntity());
                        lists.add(new TimeTableEntity());
                        //每节课总天数课表数据
                        for (int m = 0; m < lessons.size(); m++) {
                            // Lessons are matched to sessions by their sequence string and take
                            // over the session's start and end times.
                            if (times.get(i).getSequence().equals(lessons.get(m).getSequence())) {
                                //每节课课表数据
                                TimeTableEntity lesson = lessons.get(m);
                                lesson.setStart_time(times.get(i).getStart_time());
                                lesson.setEnd_time(times.get(i).getEnd_time());
                                // Week 1 maps to slot 0. For example, a lesson with sequence "2"
                                // and week "3" lands in the Wednesday slot of the session whose
                                // sequence is "2". A later lesson with the same sequence and week
                                // replaces the earlier one.
                                int index = Integer.valueOf(lesson.getWeek()) - 1;
                                lists.set(index, lesson);
                            }
                        }

                        //赋值每只课表每天数据
                        timeTable.setList(lists);
                        timeTableList.add(timeTable);
                    }
                }

                //标记当前课程
                markCurrentCourse(times);
                //在每节课上边加一个没有时间、没有内容的元素，模拟列表头
                if (timeTableList != null && timeTableList.size() > 0) {
                    // The header placeholder is added only when sessions were built, so an empty
                    // reply leaves the list empty and updateEmptyState shows the empty view.
                    timeTableList.add(0, new TimeTableEntity());
                    timeTableAdapter.setItems(timeTableList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 标记当前课程
     */
    private void markCurrentCourse(ArrayList<TimeTableEntity> timetableTime) {
        // 终止当前标志
        boolean isSectionFinished = true;
        // Row i of timeTableList is read for each entry, so that list needs at least as many rows
        // as timetableTime has entries.
        if (timetableTime != null && timetableTime.size() > 0 && timeTableList != null && timeTableList.size() > 0) {
            // From Monday to Friday (Calendar 2 to 6), highlightedRow is only set when a match is
            // found, so an earlier value stays when there is none.
            for (int i = 0; i < timetableTime.size(); i++) {
                // 判断当前时间是否处于某节时间段
                if (currentWeekDay > 1 && currentWeekDay - 1 <= timeTableList.get(i).getList().size()) {
                    // currentWeekDay - 2 indexes the day slots of session i (Monday = 2), and the checks
                    // above keep it in range.
                    TimeTableEntity course = timeTableList.get(i).getList().get(currentWeekDay - 2);
                    long currentTime = System.currentTimeMillis();
                    // This is today's end time of session i, built from today's
                    // date plus the session's time string.
                    long sessionEnd = DateUtil.parseChineseDateTime(DateUtil.formatChineseDate(System.currentTimeMillis()) + " " + timetableTime.get(i).getEnd_time());

                    // Until the first session ends, isSectionFinished becomes false, and the first
                    // session of today that has a course is highlighted, even a later one. For
                    // example, with end times 08:45 and 09:40, at 08:00 an empty first slot and a
                    // filled second slot give row 2.
                    if (i == 0) {
                        if (currentTime <= sessionEnd) {
                            isSectionFinished = false;
                            if (course.getCourse_name() != null) {
                                // Row 1 is the first session once the header sits at position 0,
                                // and every later match sets i + 1 for the same reason.
                                highlightedRow = 1;
                                return;
                            }
                        }
                    } else {
                        if (!isSectionFinished) {
                            if (course.getCourse_name() != null) {
                                highlightedRow = i + 1;
                                return;
                            }
                        } else {
                            // Once the first session has ended, only the session whose window
                            // holds the current time is considered. That window runs from the
                            // previous session's end to its own end. For example, at 09:10 with
                            // end times 08:45 and 09:40 this is i = 1, which gives row 2 if
                            // today's slot has a course. The search stops there either way, and
                            // after the last session has ended nothing is marked.
                            long previousEnd = DateUtil.parseChineseDateTime(DateUtil.formatChineseDate(System.currentTimeMillis()) + " " + timetableTime.get(i - 1).getEnd_time());
                            if (currentTime > previousEnd && currentTime <= sessionEnd) {
                                if (course.getCourse_name() != null) {
                                    highlightedRow = i + 1;
                                }
                                return;
                            }
                        }
                    }
                } else {
                    // Sunday (1) and Saturday (7, above the five slots) leave no row
                    // highlighted.
                    highlightedRow = -1;
                }
            }
        }
    }

    /**
     * 页面空数据处理
     */
    private void updateEmptyState(){
        // Shows the grid when any row exists. Otherwise the empty layout's tap either opens system
        // settings when offline, or reloads with the full loading indicator.
        if (timeTableList != null && timeTableList.size() > 0) {
            timeTableScrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            // 初始化没有数据时的页面
            timeTableScrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // 处理点击
            if (!NetworkUtil.isNetworkAvailable(context)) {
                // 网络不可用
                emptyLayout.setErrorType(1);
                emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SystemHelper.openSettings(context);
                    }
                });
            } else {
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
