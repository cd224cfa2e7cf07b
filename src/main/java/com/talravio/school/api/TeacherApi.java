/*
 * Builds the requests for a teacher account: login, class and leave lookups, notifications,
 * awards, reminder settings, exams, push reminders, course schedule, cleaning and homework. Each
 * request is passed to sendRequest on a BaseActivity or BaseFragment with a request code, HTTP
 * method, endpoint, parameters and an optional response class. Most calls use RequestParams,
 * adding optional values only when non-empty. pushBulkNotice alone builds a JSON body and filters
 * its input list. Two methods choose their request code from an argument, and date arguments are
 * reformatted through DateUtil before sending.
 */
package com.talravio.school.api;

import com.loopj.android.http.RequestParams;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.AwardEntity;
import com.talravio.school.entity.ExamEntity;
import com.talravio.school.entity.ExamStuEntity;
import com.talravio.school.entity.LeaveEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.NotifyEntity;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.entity.TaskEntity;
import com.talravio.school.http.ApiClient.HttpMethod;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherApi {
    /**
     * Same shape as the parent login but without an invitation code; the token is added only when
     * non-empty.
     */
    public static void teacherLogin(BaseActivity activity, String tel, String token) {
        RequestParams param = new RequestParams();
        param.put("telphone", tel);
        if (!StringUtils.isEmpty(token)) {
            param.put("token", token);
        }
        activity.sendRequest(513, HttpMethod.POST, "http://203.0.113.1:210/v2/Teacher/login", param, LoginBean.class);
    }
    /**
     * 通过班级年级ID查询班级信息
     * @param activity
     * @param cgId /班级年级ID
     */
    public static void getClassStudents(BaseFragment activity, String cgId) {
        // The parameter set stays empty. cgId travels only in the URL path, and a null cgId
        // becomes the literal text "null" there.
        RequestParams param = new RequestParams();
        activity.sendRequest(514, HttpMethod.GET, "http://203.0.113.1:210/v2/class_grade/read_class/cg_id/" + cgId, param, StudentEntity.class);
    }
    /**
     * 获取老师的迟到请假信息
     * @param activity
     * @param id / 老师ID
     * @param currentDate / 日期
     * @param type
     */
    public static void getTeacherLaterLeave(BaseFragment activity, String id, String currentDate, int type) {
        RequestParams param = new RequestParams();
        // id is sent both as a parameter and in the t_id path segment.
        param.put("id", id);
        if (!StringUtils.isEmpty(currentDate)) {
            // A non-empty date is parsed with DateUtil.parseChineseDate and re-formatted with
            // DateUtil.formatDate before it is put. An empty date leaves current_date out.
            param.put("current_date", DateUtil.formatDate(DateUtil.parseChineseDate(currentDate)));
        }
        param.put("type", type);
        activity.sendRequest(515, HttpMethod.GET, "http://203.0.113.1:210/v2/Later_Leave/index/t_id/" + id, param, NotifyEntity.class);
    }
    /* 获取通知列表 */
    public static void getTeacherNotifications(BaseFragment activity, String id, String date, String sinceId, String maxId) {
        RequestParams param = new RequestParams();
        param.put("id", id);
        if (!StringUtils.isEmpty(date)) {
            // Same date conversion as getTeacherLaterLeave. since_id and max_id below are likewise
            // omitted when empty.
            param.put("date", DateUtil.formatDate(DateUtil.parseChineseDate(date)));
        }
        if (!StringUtils.isEmpty(sinceId)) {
            param.put("since_id", sinceId);
        }
        if (!StringUtils.isEmpty(maxId)) {
            param.put("max_id", maxId);
        }
        // The response class for this notification list is AwardEntity.
        activity.sendRequest(516, HttpMethod.GET, "http://203.0.113.1:210/v2/Notification/index/id/", param, AwardEntity.class);
    }
    /**
     * 老师发放奖状
     * @param activity
     * @param stuId 学生Id
     * @param tId 老师Id
     * @param starts 星星个数
     * @param remark 备注
     */
    public static void createAward(BaseActivity activity, String stuId, String tId, String starts, String remark) {
        RequestParams param = new RequestParams();
        param.put("stu_id", stuId);
        param.put("t_id", tId);
        // starts is a String and goes out as given, with no range or number check here.
        param.put("starts", starts);
        param.put("remark", remark);
        activity.sendRequest(517, HttpMethod.POST, "http://203.0.113.1:210/v2/Award/create", param, AwardEntity.class);
    }
    /**
     * 教师提醒设置
     * @param activity
     * @param id
     * @param schoolNotify / 是否提醒小黑板
     * @param attendNotify / 是否提醒考勤
     */
    public static void updateTeacherNotify(BaseActivity activity, String id, String schoolNotify, String attendNotify) {
        RequestParams param = new RequestParams();
        // Only non-empty flags are sent, and id appears only in the URL path.
        if (!StringUtils.isEmpty(schoolNotify)) {
            param.put("is_school_notify", schoolNotify);
        }
        if (!StringUtils.isEmpty(attendNotify)) {
            param.put("is_attend_notify", attendNotify);
        }
        // updateTeacherSettings builds exactly this request under code 519, so the two differ only
        // in the code passed to sendRequest.
        activity.sendRequest(518, HttpMethod.POST, "http://203.0.113.1:210/v2/Teacher/update/id/" + id , param, LoginBean.class);
    }
    /**
     * 更新老师提醒设置
     * @param activity
     * @param id / 老师id
     * @param schoolNotify / 是否提醒小黑板
     * @param attendNotify / 是否提醒考勤
     */
    public static void updateTeacherSettings(BaseActivity activity, String id, String schoolNotify, String attendNotify) {
        RequestParams param = new RequestParams();
        if (!StringUtils.isEmpty(schoolNotify)) {
            param.put("is_school_notify", schoolNotify);
        }
        if (!StringUtils.isEmpty(attendNotify)) {
            param.put("is_attend_notify", attendNotify);
        }
        // This is the same request as updateTeacherNotify, sent under code 519 instead of 518.
        activity.sendRequest(519, HttpMethod.POST, "http://203.0.113.1:210/v2/Teacher/update/id/" + id , param, LoginBean.class);
    }
    /**
     * 获取考试列表
     * @param activity
     * @param tId / 老师id
     * @param isForeman / 是否班主任
     * @param cgId / 班级id
     */
    public static void getExamIndex(BaseActivity activity, String tId, String isForeman, String cgId) {
        RequestParams param = new RequestParams();
        param.put("t_id", tId);
        param.put("is_foreman", isForeman);
        param.put("cg_id", cgId);
        // Code 520 is also used by PatriarchApi.getExamStu, which requests ExamStuEntity instead.
        activity.sendRequest(520, HttpMethod.GET, "http://203.0.113.1:210/v2/exam/index/", param, ExamEntity.class);
    }
    /**
     * 查看试题
     * @param activity
     * @param eId / 考试题id
     * @param type / 试题类型
     */
    public static void readExam(BaseActivity activity, String eId, String type) {
        RequestParams param = new RequestParams();
        param.put("e_id", eId);
        param.put("type", type);
        activity.sendRequest(521, HttpMethod.GET, "http://203.0.113.1:210/v2/exam/read/", param, null);
    }
    /**
     * 保存单个提醒
     * @param activity
     * @param stuId / 学生id
     * @param tId / 老师id
     * @param eId / 考试id
     * @param remark / 备注
     */
    public static void pushNotice(BaseActivity activity, String stuId, String tId, String eId, String remark) {
        RequestParams param = new RequestParams();
        // stuId and tId are sent under the keys to_id and from_id.
        param.put("to_id", stuId);
        param.put("from_id", tId);
        param.put("e_id", eId);
        param.put("remark", remark);
        activity.sendRequest(528, HttpMethod.POST, "http://203.0.113.1:210/v2/push/save/", param, null);
    }
    /**
     * 保存所有提醒，只提醒尚未提醒过的学生
     * @param activity
     * @param tId / 老师id
     * @param eId / 考试id
     * @param remark / 备注
     */
    public static void pushBulkNotice(BaseActivity activity, List<ExamStuEntity> examStuList, String tId, String eId, String remark) {
        // sendRequest sits inside this try, so a JSONException while building the body means
        // nothing is sent at all.
        try {
            JSONObject body = new JSONObject();
            body.put("from_id", tId);
            body.put("e_id", eId);
            body.put("remark", remark);
            if (examStuList != null) {
                JSONArray to_id = new JSONArray();
                for (int i = 0; i < examStuList.size(); i++) {
                    // Only entries whose is_notify is exactly "0" are included; null or any other
                    // value is skipped. For example, flags "0", "1" and null produce a single
                    // stu_id.
                    if (examStuList.get(i).getIs_notify() != null && examStuList.get(i).getIs_notify().equals("0")) {
                        // stu_id is converted with String.valueOf, so the array always holds
                        // strings.
                        to_id.put(String.valueOf(examStuList.get(i).getStu_id()));
                    }
                }
                // The array goes out under stu_id even though the local variable is named to_id. A
                // list where no entry has is_notify "0" gives an empty array.
                body.put("stu_id", to_id);
            } else {
                // A null list puts the two-character string "[]" under stu_id, not a JSONArray.
                body.put("stu_id", "[]");
            }
            activity.sendRequest(529, HttpMethod.POST, "http://203.0.113.1:210/v2/push/save_bulk/", body, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * 获取当前课表
     * @param activity
     * @param cgId /班级ID
     */
    public static void getCourseSchedule(BaseActivity activity, String cgId) {
        RequestParams param = new RequestParams();
        param.put("cg_id", cgId);
        activity.sendRequest(530, HttpMethod.GET, "http://203.0.113.1:210/v2/course_schedule/index/", param, null);
    }
    /**
     * 获取请假信息
     * @param activity
     * @param tId /老师ID
     * @param isApproval / 是否已审批
     */
    public static void getTeacherLeaves(BaseFragment activity, String tId, String isApproval) {
        RequestParams param = new RequestParams();
        param.put("t_id", tId);
        param.put("is_approval", isApproval);
        // isApproval must be non-null. "1" selects code 531 and any other value 532, so the two
        // result lists come back under different codes.
        activity.sendRequest(isApproval.equals("1") ? 531 : 532, HttpMethod.GET, "http://203.0.113.1:210/v2/vacate/index/", param, LeaveEntity.class);
    }
    /**
     * 老师处理请假信息
     * @param activity
     * @param id
     * @param status / 处理状态
     */
    public static void updateLeaveStatus(BaseActivity activity, String id, String status) {
        RequestParams param = new RequestParams();
        param.put("id", id);
        param.put("status", status);
        // status must be non-null. "2" picks code 533 and any other value 534.
        activity.sendRequest(status.equals("2") ? 533 : 534, HttpMethod.POST, "http://203.0.113.1:210/v2/vacate/update/", param, LeaveEntity.class);
    }
    /**
     * 获取班级学生
     * @param activity
     * @param cgId / 班级ID
     */
    public static void getStudentsByCourse(BaseActivity activity, String cgId) {
        RequestParams param = new RequestParams();
        param.put("cg_id", cgId);
        activity.sendRequest(8215, HttpMethod.GET, "http://203.0.113.1:210/v2/student/index/", param, null);
    }
    /**
     * 老师处理清洁安排
     * @param activity
     * @param cgId / 班级ID
     * @param student / 学生
     */
    public static void createClean(BaseActivity activity, String cgId, String student) {
        RequestParams param = new RequestParams();
        param.put("cg_id", cgId);
        param.put("student", student);
        // student is a single string, and no response class is requested.
        activity.sendRequest(8216, HttpMethod.POST, "http://203.0.113.1:210/v2/clean/create/", param, null);
    }
    /**
     * 获取老师的作业列表
     * @param activity
     * @param tId / 老师ID
     */
    public static void getHomeworkIndex(BaseActivity activity, String tId) {
        RequestParams param = new RequestParams();
        param.put("t_id", tId);
        activity.sendRequest(8217, HttpMethod.GET, "http://203.0.113.1:210/v2/homework/index/", param, TaskEntity.class);
    }
    /**
     * 老师保存作业
     * @param activity
     * @param tId / 老师ID
     */
    public static void createHomework(BaseActivity activity, String tId, String[] cgIds, String subId, String end_time, String remark) {
        RequestParams param = new RequestParams();
        param.put("t_id", tId);
        // cgIds is put as the whole array under a single key, unlike the single-value puts around
        // it.
        param.put("cg_id", cgIds);
        param.put("sub_id", subId);
        param.put("end_time", end_time);
        param.put("remark", remark);
        activity.sendRequest(8224, HttpMethod.POST, "http://203.0.113.1:210/v2/homework/save/", param, TaskEntity.class);
    }

}
