/*
 * Shows one exam's header and its per-student grades, and sends exam result notices to students.
 * initWidget draws the header, builds the list adapter and starts a request through TeacherApi.
 * Replies arrive in onMessageResult keyed by action code. One reply refills stuList, sorted by
 * grade. Sending one notice records the clicked row in selectedPosition, and a successful reply
 * marks that row as sent. A bulk send triggers a full reload. After each list load or single send,
 * initTitleBar rebuilds the title bar so its button colour follows isAllNotified.
 */
package com.talravio.school.activity.teacher;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.ExamEntity;
import com.talravio.school.entity.ExamStuEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.GsonUtil;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考试详情
 *
 */

public class ExamDetailActivity extends BaseActivity {

    @ViewInject(id = R.id.exam_detail_title)
    private TextView titleTv;
    @ViewInject(id = R.id.exam_detail_class)
    private TextView classTv;
    @ViewInject(id = R.id.exam_detail_time)
    private TextView timeTv;
    @ViewInject(id = R.id.exam_detail_lv)
    private ListView examListView;
    @ViewInject(id = R.id.exam_detail_emptylayout)
    private EmptyLayout emptyLayout;

    private LoginBean loginUser;
    private ExamEntity exam;
    private BaseItemAdapter<ExamStuEntity> adapter;
    private ArrayList<ExamStuEntity> stuList = new ArrayList<ExamStuEntity>();
    /**
     * Index into stuList of the row whose send button was tapped last; -1 until the first tap.
     */
    private int selectedPosition=-1;

    @Override
    public void initLayout() {
        setContentView(R.layout.exam_detail_activity);
    }

    @Override
    public void initData() {
        // Reads the signed-in user stored under "APP_USER_KEY"; without it, loadExamStudents sends
        // no request.
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        exam = (ExamEntity) getIntent().getSerializableExtra("examEntity");
    }

    @Override
    public void initWidget() {
        initTitleBar();
        initHeader();
        // Passing false shows the loading indicator, which the reply handler later hides.
        loadExamStudents(false);
        initEvents();
    }

    /**
     * 加载考试学生信息
     */
    private void loadExamStudents(boolean isPullRefresh) {
        // Both the user and the exam are needed. If either is missing, no request is made and no
        // loading indicator appears.
        if (loginUser != null && exam!=null) {
            if(!isPullRefresh){
                showDefaultLoading();
            }
            TeacherApi.readExam(this,exam.getId(),exam.getType());
        }
    }

    private void initEvents() {

    }

    private void initTitleBar() {
        TitleBar titleBar = TitleBarHelper.createExamDetailTitle(this);
        titleBar.setRightClickListener(new TitleBar.OnRightClickListener() {
            @Override
            public void onClick(View v, Object... params) {
                // The bulk send runs only while at least one student is marked "0"; once all are
                // notified the button does nothing.
                if (!isAllNotified()){
                    showDefaultLoading();
                    TeacherApi.pushBulkNotice(ExamDetailActivity.this,stuList,loginUser.getUser_info().getId(),exam.getId(),exam.getTitle());
                }
            }
        });
        // The right text is grey when everyone is notified and blue otherwise. The rebuild after
        // each reply is what keeps this colour current.
        if (isAllNotified()){
            titleBar.setRightTextColor(R.color.gray_8a);
        }else{
            titleBar.setRightTextColor(R.color.blue_36);
        }
        titleBar.apply();

    }

    private boolean isAllNotified() {
        // Only an is_notify value of exactly "0" counts as not notified, and null counts as
        // notified. For example, "1", null, "1" gives true, while "1", "0" gives false. A null or
        // empty list also gives true.
        if (stuList!=null && stuList.size()>0){
            for (int i=0;i<stuList.size();i++){
                if (stuList.get(i).getIs_notify()!=null && stuList.get(i).getIs_notify().equals("0")){
                    return false;
                }
            }
            return true;

        }
        return true;
    }


    private void initHeader() {
        if (exam!=null){
            titleTv.setText(exam.getTitle());
            classTv.setText(exam.getRemark());
            // exam_time is taken as seconds and multiplied by 1000 to get the milliseconds the
            // formatter expects; for example, 1500 becomes 1500000.
            timeTv.setText(DateUtil.formatChineseDate(Long.valueOf(exam.getExam_time())*1000));
        }
        initAdapter();
    }
    /**
     * 适配器
     **/
    private void initAdapter() {
        adapter = new BaseItemAdapter<ExamStuEntity>(this, stuList, R.layout.exam_stu_list_item) {
            @Override
            public void convert(ViewHolder holder, final int position, final ExamStuEntity item) {
                holder.setText(R.id.exam_stu_item_title,item.getStudent_name());
                final TextView gradeTv = (TextView) holder.findView(R.id.exam_stu_item_exam);
                gradeTv.setText(item.getGrade());
                final TextView sendTv = (TextView) holder.findView(R.id.exam_stu_item_send);
                // Only "1" shows the grey, non-clickable "sent" label. Any other value, including
                // null, shows the blue send button.
                if (item.getIs_notify()!=null && item.getIs_notify().equals("1")) {
                    sendTv.setText(getString(R.string.exam_detail_has_send));
                    sendTv.setClickable(false);
                    sendTv.setBackgroundResource(R.drawable.gray_stroke_shape_radius_default);
                    sendTv.setTextColor(ContextCompat.getColor(examListView.getContext(),R.color.gray_8a));

                }else{
                    sendTv.setText(getString(R.string.exam_detail_send));
                    sendTv.setClickable(true);
                    sendTv.setBackgroundResource(R.drawable.blue_stroke_shape_radius_default);
                    sendTv.setTextColor(ContextCompat.getColor(examListView.getContext(),R.color.blue_36));
                    sendTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Remembers the row so the success reply can mark exactly this student
                            // as sent without reloading the list.
                            selectedPosition = position;
                            showDefaultLoading();
                            TeacherApi.pushNotice(ExamDetailActivity.this,item.getStu_id(),loginUser.getUser_info().getId(),exam.getId(),exam.getTitle());

                        }
                    });
                }
                // Below 60 shows red: 59 and 59.5 are red and 60 is gray. An empty or
                // unparsable grade shows gray.
                boolean failing = false;
                try {
                    failing = Double.valueOf(item.getGrade()) < 60;
                } catch (Exception e) {}
                if (failing){
                    gradeTv.setTextColor(ContextCompat.getColor(examListView.getContext(), R.color.red_ff));
                }else{
                    gradeTv.setTextColor(ContextCompat.getColor(examListView.getContext(),R.color.gray_1b));

                }
            }
        };
        examListView.setAdapter(adapter);

    }


    @Override
    protected void onMessageResult(String status, int action, String result, Object tag) {
        // Runs first for every reply, so a loading indicator shown for any of the three request
        // kinds is cleared.
        hideLoading();
        switch (action) {
            // Only a "200" status is treated as success. This
            // branch rebuilds the student list from data.all.
            case 521:
                if ("200".equals(status)) {
                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String sta = jsonObject.optString("status");
                            String msg = jsonObject.optString("msg");
                            // Besides the outer "200" status, the body's own "status" must be
                            // "success". Otherwise its "msg" is toasted if non-empty.
                            if ("success".equals(sta)) {
                                JSONObject dataJson = jsonObject.optJSONObject("data");
                                JSONArray arr = dataJson.optJSONArray("all");
                                // stuList is replaced by the parsed list. The adapter receives it,
                                // sorted, only when it has entries, and updateEmptyState below
                                // decides whether the list or the empty layout is visible.
                                stuList = (ArrayList<ExamStuEntity>)GsonUtil.parseObject(arr,ExamStuEntity.class);
                                if (stuList!=null && stuList.size()>0){
                                   sortByGrade();
                                    adapter.setItems(stuList);
                                }
                            } else {
                                if (!StringUtils.isEmpty(msg)) {
                                    ToastUtils.show(msg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(result)) {
                        ToastUtils.show(result);
                    }
                }
                initTitleBar();
                updateEmptyState();
                break;
            case 528:
                if ("200".equals(status)) {
                    ToastUtils.show(getString(R.string.exam_detail_toast_send_succeed));
                    // Flips just the tapped row to "1" and redraws, then rebuilds the title bar in
                    // case this was the last unnotified student.
                    if(selectedPosition!=-1){
                        stuList.get(selectedPosition).setIs_notify("1");
                        adapter.setItems(stuList);
                    }
                    initTitleBar();
                } else if (!StringUtils.isEmpty(result)) {
                    ToastUtils.show(result);
                }
                break;
            case 529:
                if ("200".equals(status)) {
                    ToastUtils.show(getString(R.string.exam_detail_toast_send_succeed));
                    // After a bulk send, the whole list is reloaded from the server instead of
                    // marking rows locally.
                    loadExamStudents(false);
                } else if (!StringUtils.isEmpty(result)) {
                    ToastUtils.show(result);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sorts stuList in place before it is handed to the adapter, so row positions and
     * selectedPosition refer to the sorted order.
     */
    private void sortByGrade() {
        Collections.sort(stuList, new Comparator<ExamStuEntity>(){
            public int compare(ExamStuEntity arg0, ExamStuEntity arg1) {
                int result = 0;
                try {
                     // Sorts descending by grade, arg1 against arg0, so 90 sorts before 75 and
                     // 75.5 before 75. Unparsable grades compare as equal.
                     result = Double.compare(Double.valueOf(arg1.getGrade()), Double.valueOf(arg0.getGrade()));
                }catch (Exception e){}
                return result;
            }

        });

    }

    private void updateEmptyState() {
        if (stuList != null && stuList.size() > 0) {
            examListView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            examListView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // With no network, tapping the empty layout opens the system settings. With a network
            // but no data, tapping reloads with isPullRefresh true, which skips the loading
            // indicator.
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
                emptyLayout.setErrorMessage(getString(R.string.empty_no_exam_info));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadExamStudents(true);
                    }
                });

            }
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {

        }
    }

}
