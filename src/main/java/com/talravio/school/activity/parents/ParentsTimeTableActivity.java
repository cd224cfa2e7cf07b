/*
 * Shows a parent the weekly class schedule of one child bound to the login account, lets them
 * switch child from a slide-down popup, and highlights today's current or next lesson. Setup reads
 * the login and the starting child index, builds the column titles and the list adapter, then
 * requests the schedule for the selected child. The reply is handled in onMessageResult. There,
 * parseTimeTable merges separate "time" and "table" JSON arrays into one row per time slot with
 * five weekday cells, and updateCurrentCourse picks the highlighted row. updateEmptyState then
 * shows either the grid or an empty or offline notice. Picking a child sets reloadPending, and the
 * end of the slide-out animation both dismisses the popup and reloads.
 */
package com.talravio.school.activity.parents;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.entity.TimeTableEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.GsonUtil;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.PhotoPopupWindow;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentsTimeTableActivity extends BaseActivity {

    @ViewInject(id = R.id.parents_timetable_list_back_iv, click = true)
    private ImageView backImage;
    @ViewInject(id = R.id.parents_timetable_list_kids_ll, click = true)
    private LinearLayout kidsLayout;
    @ViewInject(id = R.id.parents_timetable_list_kids_tv)
    private TextView kidsText;
    @ViewInject(id = R.id.parents_timetable_list_arrow_iv)
    private ImageView arrowImage;
    @ViewInject(id = R.id.parents_timetable_horScrollView)
    private HorizontalScrollView scrollView;

    @ViewInject(id = R.id.timetable_lv)
    private ListView timetableList;
    @ViewInject(id = R.id.timetable_emptylayout)
    private EmptyLayout emptyLayout;

    /**
     * Recreated on each opening, because the slide-out end handler dismisses it and sets it back
     * to null.
     */
    private PhotoPopupWindow kidsPopup;
    private TranslateAnimation slideOutAnimation;
    private TranslateAnimation slideInAnimation;
    private ArrayList<StudentEntity> kids = new ArrayList<>();
    private ArrayList<TimeTableEntity> timeTables = new ArrayList<>();
    /**
     * Index into kids of the child being shown. It starts from the "intent_position" extra and
     * must stay below kids.size() whenever kids is non-empty, since loadTimeTable,
     * initKidsAndTitles and the popup all index kids with it unchecked.
     */
    private int selectedKidIndex = 0;
    private LoginBean loginBean;
    private BaseItemAdapter<TimeTableEntity> timetableAdapter;
    /**
     * Calendar.DAY_OF_WEEK value, where Sunday is 1 and Monday is 2. It is only set from
     * initWidget, so it stays fixed while the screen is open.
     */
    private int currentWeekDay;
    /**
     * Adapter position of the highlighted row, or -1 for none. Row 0 is the header, so the first
     * time slot is position 1.
     */
    private int currentCourseIndex = -1;
    private String[] weekdayTitles;
    /**
     * Layout weight shared by every course column, or 0 to use fixed 90dp columns that scroll
     * horizontally. It is set in parseTimeTable from the screen width.
     */
    private int columnWeight = 0;
    /**
     * True only after a child was picked in the popup, so closing the popup by tapping outside the
     * list sends no new request.
     */
    private boolean reloadPending = false;


    @Override
    public void initLayout() {
        setContentView(R.layout.parents_timetable_activity);
    }

    @Override
    public void initData() {
        // The login comes from the inherited userInfo bundle. When it is null, loadTimeTable sends
        // no request at all.
        loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        selectedKidIndex = getIntent().getIntExtra("intent_position", 0);
    }

    @Override
    public void initWidget() {
        // Order matters here. initKidsAndTitles fills kids and creates the adapter that
        // parseTimeTable later feeds, so it must run before loadTimeTable, which picks the child
        // out of kids.
        initWeekDay();
        initAnimations();
        initKidsAndTitles();
        loadTimeTable(false);
        bindClickListeners();
    }

    /**
     * 初始化星期几
     */
    private void initWeekDay() {
        currentWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 加载课程表
     */
    private void loadTimeTable(boolean refresh) {
        if (loginBean != null) {
            if (kids != null && kids.size() > 0) {
                // Passing refresh as true skips the loading indicator, but every call in this
                // class passes false. onMessageResult hides the indicator again.
                if (!refresh) {
                    showDefaultLoading();
                }
                // Nothing is returned here. onMessageResult's case 530 is what parses a schedule
                // reply and redraws the grid.
                PatriarchApi.getCourseSchedule(this, kids.get(selectedKidIndex).getCg_id());
            } else {
                ToastUtils.show(getString(R.string.toast_not_bind_kids));
            }
        }
    }

    /**
     * 绑定监听器
     */
    private void bindClickListeners() {
        backImage.setOnClickListener(this);
        kidsLayout.setOnClickListener(this);
    }

    /**
     * 初始化弹框动画
     */
    private void initAnimations() {
        // Slides the popup panel from one full own height above down to its resting place in 300
        // ms. Fill-after keeps it at the end position.
        slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f);
        slideInAnimation.setDuration(300);
        slideInAnimation.setFillAfter(true);

        // The reverse motion, ending one height above. Its end listener does the real dismissal,
        // so the panel has left the screen before the popup window closes.
        slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f);
        slideOutAnimation.setDuration(300);
        slideOutAnimation.setFillAfter(true);

        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (kidsPopup != null) {
                    kidsPopup.dismiss();
                    kidsPopup = null;
                }
                // Reloads only if a child was picked. The flag is cleared again the next time the
                // popup opens.
                if (reloadPending) {
                    loadTimeTable(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * 初始化课程名称和小孩信息
     */
    private void initKidsAndTitles() {
        if (loginBean != null && loginBean.getBind_chidren() != null) {
            // kids becomes the login's own list object, so the popup adapter and loadTimeTable
            // read the same children.
            kids = loginBean.getBind_chidren();
            if (kids.size() > 0) {
                // Assumes the index from the intent is in range; an index at or past kids.size()
                // throws here.
                kidsText.setText(kids.get(selectedKidIndex).getName());
            }
        }

        // Six titles: the first sits above the time column, followed by Monday to Friday. The
        // array length drives both the cell count of each row and the column-width choice in
        // parseTimeTable.
        weekdayTitles = new String[]{getString(R.string.timetable_week), getString(R.string.timetable_monday), getString(R.string.timetable_tuesday),
                getString(R.string.timetable_wednesday), getString(R.string.timetable_thursday), getString(R.string.timetable_friday)};


        initAdapter();
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {

        // Each list row is one horizontal LinearLayout filled in code. Position 0 is the header
        // built from weekdayTitles. Every later position is one time slot: its first cell shows
        // the order and times, and the next five cells show the Monday to Friday lessons.
        timetableAdapter = new BaseItemAdapter<TimeTableEntity>(this, timeTables, R.layout.exam_stu_all_list_item) {

            @Override
            public void convert(ViewHolder holder, final int position, TimeTableEntity item) {
                Logger.errorTagged("课程", position + "");
                LinearLayout linearLayout = holder.findView(R.id.exam_stu_all_item_ll);
                // Row views are recycled, so old cells are removed first; otherwise each redraw
                // would append another set.
                linearLayout.removeAllViews();
                if (position == 0) {
                    for (int i = 0; i < weekdayTitles.length; i++) {
                        TextView textView = new TextView(context);
                        textView.setMinWidth(ScreenUtils.dpToPx(context, 80));
                        textView.setGravity(Gravity.CENTER);
                        textView.setText(weekdayTitles[i]);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.gray_1b));
                        textView.setTextSize(16);
                        // Column 0 wraps its content. The other columns share the remaining width
                        // equally through one common weight, or fall back to 90dp each when
                        // columnWeight is 0. Example: on a 1080px screen at density 3, 90dp is
                        // 270px and 1080/270 = 4, so 6 titles do not fit and fixed widths are
                        // used.
                        LinearLayout.LayoutParams layoutParams = i == 0 ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) :
                                columnWeight > 0 ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, columnWeight) :
                                        new LinearLayout.LayoutParams(ScreenUtils.dpToPx(context, 90), LinearLayout.LayoutParams.WRAP_CONTENT);
                        textView.setLayoutParams(layoutParams);
                        linearLayout.addView(textView);
                        linearLayout.setBackgroundResource(R.color.gray_f8);
                    }
                } else {
                    // The background is reset because a recycled view may be the former header
                    // with its grey background.
                    linearLayout.setBackgroundResource(R.color.white);
                    final ArrayList<TimeTableEntity> timeTableEntities = item.getList();
                    // A row without a cell list gets no cells at all and shows as an empty line.
                    if (timeTableEntities != null && timeTableEntities.size() > 0) {
                        for (int i = 0; i < weekdayTitles.length; i++) {
                            // Cell i needs list entry i - 1, so this bound stops at the list size.
                            // parseTimeTable always supplies five entries, matching the five
                            // weekday titles.
                            if (i <= timeTableEntities.size()) {
                                View view;
                                if (i == 0) {
                                    view = LayoutInflater.from(context).inflate(R.layout.timetable_time_list_item, null);
                                    TextView orderText = view.findViewById(R.id.time_order_tv);
                                    TextView startTimeText = view.findViewById(R.id.start_time_tv);
                                    TextView endTimeText = view.findViewById(R.id.end_time_tv);
                                    // The header takes position 0, so the position equals the
                                    // slot's 1-based order.
                                    orderText.setText(position + "");
                                    startTimeText.setText(item.getStart_time());
                                    endTimeText.setText(item.getEnd_time());
                                } else {
                                    view = LayoutInflater.from(context).inflate(R.layout.timetable_course_list_item, null);
                                    LinearLayout courseLayout = view.findViewById(R.id.timetable_coure_ll);
                                    TextView courseNameText = view.findViewById(R.id.course_name_tv);
                                    TextView teacherNameText = view.findViewById(R.id.teacher_name_tv);

                                    TimeTableEntity timeTableEntity = timeTableEntities.get(i - 1);
                                    // Placeholder entries from parseTimeTable have no course name,
                                    // so such a cell keeps the texts of the freshly inflated
                                    // layout.
                                    if (timeTableEntity != null && timeTableEntity.getCourse_name() != null) {
                                        courseNameText.setText(timeTableEntity.getCourse_name());
                                        teacherNameText.setText(timeTableEntity.getRealname());
                                    }
                                    // Column i shows weekday i, whose DAY_OF_WEEK is i + 1 (Monday
                                    // is 2 at column 1). So only today's cell in the row chosen by
                                    // updateCurrentCourse turns blue.
                                    if (currentWeekDay == (i + 1) && currentCourseIndex == position) {
                                        courseLayout.setBackgroundResource(R.drawable.blue_radius_shape_default);
                                        courseNameText.setTextColor(ContextCompat.getColor(context, R.color.white));
                                        teacherNameText.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    } else {
                                        courseLayout.setBackgroundResource(R.drawable.gray_radius_shape_default);
                                        courseNameText.setTextColor(ContextCompat.getColor(context, R.color.gray_8a));
                                        teacherNameText.setTextColor(ContextCompat.getColor(context, R.color.gray_8a));
                                    }
                                }

                                // Uses the same width rule as the header, so content cells line up
                                // under their titles.
                                LinearLayout.LayoutParams layoutParams = i == 0 ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) :
                                        columnWeight > 0 ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, columnWeight) :
                                                new LinearLayout.LayoutParams(ScreenUtils.dpToPx(context, 90), LinearLayout.LayoutParams.WRAP_CONTENT);
                                view.setLayoutParams(layoutParams);
                                linearLayout.addView(view);
                            }
                        }
                    }
                }
            }
        };
        timetableList.setAdapter(timetableAdapter);

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.parents_timetable_list_back_iv:
                finish();
                break;
            case R.id.parents_timetable_list_kids_ll:
                // The popup opens only when at least one child is bound.
                if (kids != null && kids.size() > 0) {
                    showKidsPopup();
                }
                break;
        }

    }

    @Override
    protected void onMessageResult(String status, int requestCode, String message, Object data) {
        hideLoading();
        switch (requestCode) {
            case 530:
                // The list is cleared before parsing, so a new reply replaces the rows instead of
                // adding to them. On a non-200 status it stays empty, and updateEmptyState then
                // shows the notice.
                timeTables.clear();
                if ("200".equals(status)) {
                    if (message != null) {
                        parseTimeTable(message);
                    }
                } else {
                    if (!StringUtils.isEmpty(message)){
                        ToastUtils.show(message);
                    }
                }
                updateEmptyState();
                break;

            default:
                break;
        }
    }

    /**
     * 解析课程信息
     *
     * @param res
     */
    private void parseTimeTable(String res) {
        try {
            JSONObject jsonObject = new JSONObject(res);
            String status = jsonObject.optString("status");
            jsonObject.optString("msg");
            // Only a "success" body is used. A missing data object or any parse error ends in the
            // catch below, keeping only the rows added so far.
            if ("success".equals(status)) {
                JSONObject data = jsonObject.optJSONObject("data");
                JSONArray table = data.optJSONArray("table");
                JSONArray time = data.optJSONArray("time");
                ArrayList<TimeTableEntity> tables = (ArrayList<TimeTableEntity>) GsonUtil.parseObject(table, TimeTableEntity.class);
                ArrayList<TimeTableEntity> times = (ArrayList<TimeTableEntity>) GsonUtil.parseObject(time, TimeTableEntity.class);
                // Rows are built only when both arrays are non-empty. Every time slot becomes a
                // row, even one that no lesson uses.
                if (times != null && times.size() > 0) {
                    if (tables != null && tables.size() > 0) {
                        for (int i = 0; i < times.size(); i++) {
                            TimeTableEntity tableEntity = new TimeTableEntity();
                            tableEntity.setCt_id(times.get(i).getCt_id());
                            tableEntity.setSequence(times.get(i).getSequence());
                            tableEntity.setStart_time(times.get(i).getStart_time());
                            tableEntity.setEnd_time(times.get(i).getEnd_time());
                            // Five empty placeholders, one per weekday from Monday to Friday, so
                            // every row has the same cell count.
                            ArrayList<TimeTableEntity> timeTableEntities = new ArrayList<>(5);
                            for (int k = 0; k < 5; k++) {
                                timeTableEntities.add(new TimeTableEntity());
                            }
                            for (int j = 0; j < tables.size(); j++) {
                                // Lessons are matched to a slot by sequence and take that slot's
                                // times. Week 1 to 5 picks index 0 to 4, so sequence "2" with week
                                // "3" lands under Wednesday in the row of the slot with sequence
                                // 2. A week outside 1..5 or not a number throws into the catch. A
                                // later lesson with the same sequence and week overwrites an
                                // earlier one.
                                if (times.get(i).getSequence().equals(tables.get(j).getSequence())) {
                                    TimeTableEntity timeTableEntity = tables.get(j);
                                    timeTableEntity.setStart_time(times.get(i).getStart_time());
                                    timeTableEntity.setEnd_time(times.get(i).getEnd_time());
                                    timeTableEntities.set(Integer.valueOf(timeTableEntity.getWeek()) - 1, timeTableEntity);
                                }
                            }
                            tableEntity.setList(timeTableEntities);
                            timeTables.add(tableEntity);
                        }
                    }
                }
                // Must run before the header is inserted at index 0, because it walks timeTables
                // in step with times.
                updateCurrentCourse(times);
                if (weekdayTitles != null) {
                    // Equal-width columns are used only when every title fits at 90dp. Example:
                    // 1920px wide at density 2 gives 180px per column and 1920/180 = 10, so 6 < 10
                    // and columnWeight becomes 6. Only the equality of the weights matters.
                    int screenWidth = ScreenUtils.getScreenWidth(this);
                    if (weekdayTitles.length < (screenWidth / ScreenUtils.dpToPx(context, 90))) {
                        columnWeight = weekdayTitles.length;
                    } else {
                        columnWeight = 0;
                    }
                }
                // The empty entity at index 0 becomes the titles row. setItems is skipped when no
                // rows were built.
                if (timeTables != null && timeTables.size() > 0) {
                    timeTables.add(0, new TimeTableEntity());
                    timetableAdapter.setItems(timeTables);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新当前选定课程
     *
     * @param times
     */
    private void updateCurrentCourse(ArrayList<TimeTableEntity> times) {
        // Here slot i of times matches timeTables row i, since the header is not yet inserted. The
        // stored index is i + 1 so that it matches adapter positions once the header is added.
        currentCourseIndex = -1;
        if (times != null && times.size() > 0) {
            if (timeTables != null && timeTables.size() > 0) {
                // isStart stays true while now is past the first slot's end. It turns false when
                // now is before or within the first slot but that slot is free; from then on the
                // first later slot with a lesson is highlighted, whatever the time.
                boolean isStart = true;
                for (int i = 0; i < times.size(); i++) {
                    // Slot 0 is Monday (DAY_OF_WEEK 2); on Saturday and Sunday the index stays -1.
                    if (currentWeekDay > 1 && currentWeekDay - 1 <= timeTables.get(i).getList().size()) {
                        // DAY_OF_WEEK 2 to 6 map to list entries 0 to 4.
                        TimeTableEntity currentEntity = timeTables.get(i).getList().get(currentWeekDay - 2);
                        long currentTime = System.currentTimeMillis();
                        // Today's formatted date is joined with the slot's end-time text and
                        // parsed, giving today's timestamp for that slot's end.
                        long endTime = DateUtil.parseChineseDateTime(DateUtil.formatChineseDate(System.currentTimeMillis()) + " " + times.get(i).getEnd_time());
                        if (i == 0) {
                            //第一个判断是不是在其之前
                            if (currentTime <= endTime) {
                                // A lesson in the first slot is highlighted as row 1 as long as
                                // the time is not past that slot's end.
                                if (currentEntity.getCourse_name() != null) {
                                    currentCourseIndex = 1;
                                    return;
                                } else {
                                    isStart = false;
                                }

                            }
                        } else {
                            if (!isStart) {
                                //不在时间段以内
                                if (currentEntity.getCourse_name() != null) {
                                    currentCourseIndex = (i + 1);
                                    return;
                                }
                            } else {
                                // From slot 1 on, a slot spans from the previous slot's end to its
                                // own end. Example: slots end at 08:45 and 09:40. At 09:10 on a
                                // Wednesday slot 0 fails, slot 1 matches, and row 2 is highlighted
                                // if Wednesday has a lesson there.
                                long startTime = DateUtil.parseChineseDateTime(DateUtil.formatChineseDate(System.currentTimeMillis()) + " " + times.get(i - 1).getEnd_time());
                                if (currentTime > startTime && currentTime <= endTime) {
                                    if (currentEntity.getCourse_name() != null) {
                                        currentCourseIndex = (i + 1);
                                    }
                                    // The search stops at the matching slot even when it is free,
                                    // so a free period highlights nothing. After the last slot has
                                    // ended, nothing is highlighted either.
                                    return;
                                }
                            }
                        }

                    } else {
                        currentCourseIndex = -1;
                    }
                }
            }
        }
    }

    /**
     * 显示小孩信息弹框
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showKidsPopup() {
        // Cleared so that closing the popup without a pick does not reload; only the item click
        // below sets the flag again.
        reloadPending = false;
        if (kidsPopup == null) {
            kidsPopup = new PhotoPopupWindow(context, R.layout.kids_pop_layout);
        }
        final LinearLayout outLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_outlayout);
        LinearLayout disLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_dislayout);
        ListView listView = (ListView) kidsPopup.findView(R.id.kids_pop_lv);
        // A new adapter is built on each opening, so the highlighted child reflects the current
        // selectedKidIndex.
        BaseItemAdapter<StudentEntity> adapter = new BaseItemAdapter<StudentEntity>(this, kids, R.layout.class_list_item_pop) {

            @Override
            public void convert(ViewHolder holder, final int position, StudentEntity item) {
                final TextView kidNameText = holder.findView(R.id.class_item_name);
                kidNameText.setText(item.getName());
                if (selectedKidIndex == position) {
                    kidNameText.setTextColor(ContextCompat.getColor(context, R.color.white));
                    kidNameText.setBackgroundResource(R.drawable.blue_shape_radius_default);
                } else {
                    kidNameText.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
                    kidNameText.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
                }
                kidNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label updates at once, but the request waits until the slide-out
                        // ends and onAnimationEnd sees reloadPending.
                        selectedKidIndex = position;
                        kidsText.setText(kids.get(selectedKidIndex).getName());
                        outLayout.startAnimation(slideOutAnimation);
                        reloadPending = true;
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        listView.setSelection(selectedKidIndex);
        // The panel height is capped at half the screen; a shorter list keeps the layout's own
        // height.
        int maxHeight = ScreenUtils.getScreenHeight(context) / 2;
        int listViewHeight = InputUtils.getListHeight(listView);
        if (listViewHeight > maxHeight) {
            outLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
        }
        outLayout.startAnimation(slideInAnimation);
        InputUtils.showPopupAt(kidsPopup, kidsLayout, 0, 0);
        arrowImage.setImageResource(R.drawable.arrow_up);
        // Tapping the area outside the list plays the same slide-out, which dismisses without
        // reloading because reloadPending is still false.
        disLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outLayout.startAnimation(slideOutAnimation);
            }
        });
        kidsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs once the popup has closed, when isShowing is false, so the arrow flips back
                // to point down.
                if (kidsPopup != null && kidsPopup.isShowing()) {
                    arrowImage.setImageResource(R.drawable.arrow_up);
                } else {
                    arrowImage.setImageResource(R.drawable.arrow_down);
                }
            }
        });
    }

    /**
     * 提醒界面
     */
    private void updateEmptyState() {
        // Any built row shows the grid; an empty list hides it behind the notice.
        if (timeTables != null && timeTables.size() > 0) {
            scrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // Offline, a tap on the notice opens system settings. Otherwise, the empty-schedule
            // notice below retries the request for the current child.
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
