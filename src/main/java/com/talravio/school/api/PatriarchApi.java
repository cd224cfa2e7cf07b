/*
 * Builds the requests for a parent account: login, growth, leave, awards, student lookup and
 * binding, profile and reminder updates, homework, exams, courses and notifications. Each request
 * is passed to sendRequest on a BaseActivity or BaseFragment with a request code, HTTP method,
 * endpoint, RequestParams and an optional response entity class. Optional arguments are added only
 * when StringUtils.isEmpty reports them non-empty, so an empty value leaves its key out instead of
 * sending a blank. Several codes are shared with TeacherApi (520, 530, 531, 8217), and the update
 * calls put the id into the URL path.
 */
package com.talravio.school.api;

import com.loopj.android.http.RequestParams;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.AwardSumEntity;
import com.talravio.school.entity.CourseEntity;
import com.talravio.school.entity.ExamStuEntity;
import com.talravio.school.entity.GrowEntity;
import com.talravio.school.entity.LeaveEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.ParentsNotifyEntity;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.entity.TaskEntity;
import com.talravio.school.http.ApiClient.HttpMethod;

public class PatriarchApi {
    /**
     * The phone and invitation code are always sent. The token is added only when non-empty, so a
     * null token gives a login with just those two parameters.
     */
    public static void login(BaseActivity activity, String tel, String invite, String token) {
        RequestParams param = new RequestParams();
        param.put("telphone", tel);
        param.put("invatation_code", invite);
        if (!StringUtils.isEmpty(token)) {
            param.put("token", token);
        }
        activity.sendRequest(257, HttpMethod.POST, "http://203.0.113.1:210/v2/Patriarch/login", param, LoginBean.class);
    }

    /**
     * Takes a BaseFragment rather than an activity. Both types expose sendRequest, so the same
     * request pattern works from either.
     */
    public static void getGrowIndex(BaseFragment activity, String stuId) {
        RequestParams param = new RequestParams();
        param.put("stu_id", stuId);
        activity.sendRequest(259, HttpMethod.GET, "http://203.0.113.1:210/v2/Patriarch/index", param, GrowEntity.class);
    }
    /* 获取请假信息 */
    public static void getLaterLeave(BaseFragment activity, String id, int type, String date) {
        RequestParams param = new RequestParams();
        param.put("id", id);
        // type is put as an int rather than a String.
        param.put("type", type);
        // current_date is optional; an empty date sends only id and type.
        if (!StringUtils.isEmpty(date)) {
            param.put("current_date", date);
        }
        // No response class is given here, unlike the award lookup below.
        activity.sendRequest(260, HttpMethod.GET, "http://203.0.113.1:210/v2/Later_Leave/read/", param, null);
    }
    /* 获取奖状信息 */
    public static void getAwardSum(BaseFragment activity, String stuId, String date) {
        RequestParams param = new RequestParams();
        param.put("stu_id", stuId);
        if (!StringUtils.isEmpty(date)) {
            param.put("current_date", date);
        }
        activity.sendRequest(261, HttpMethod.GET, "http://203.0.113.1:210/v2/Award/read/", param, AwardSumEntity.class);
    }
    /* 查询学生 */
    public static void getStudentByNameNumber(BaseActivity activity, String nameNumber, String sId) {
        RequestParams param = new RequestParams();
        param.put("name_number", nameNumber);
        param.put("s_id", sId);
        activity.sendRequest(262, HttpMethod.GET, "http://203.0.113.1:210/v2/Student/read/name_number/", param, StudentEntity.class);
    }
    /**
     * 学生绑定家长
     * @param activity
     * @param stuId / 学生id
     * @param pId / 家长id
     * @param sId / 学校id
     */
    public static void createStuPatr(BaseActivity activity, String stuId, String pId, String sId) {
        RequestParams param = new RequestParams();
        param.put("stu_id", stuId);
        param.put("p_id", pId);
        param.put("s_id", sId);
        // Binding needs all three ids and requests a StudentEntity response.
        activity.sendRequest(263, HttpMethod.POST, "http://203.0.113.1:210/v2/Stu_Patr/create", param, StudentEntity.class);
    }
    /**
     * 更新关联表
     * @param activity
     * @param spId
     */
    public static void updateStuPatr(BaseActivity activity, String spId) {
        RequestParams param = new RequestParams();
        param.put("sp_id", spId);
        // Only the link record id is sent, and no response class is requested.
        activity.sendRequest(264, HttpMethod.POST, "http://203.0.113.1:210/v2/Stu_Patr/update", param, null);
    }
    /**
     * 更新家长信息
     * @param activity
     * @param id
     * @param realName / 真实姓名
     * @param relation / 家长关系
     * @param image / 头像
     * @param clock / 是否提醒打卡
     * @param reward / 是否提醒奖状
     */
    public static void updatePatriarch(BaseActivity activity, String id, String realName, String relation, String image, String clock, String reward) {
        RequestParams param = new RequestParams();
        // id is sent twice: once as a parameter and again at the end of the URL path below.
        param.put("id", id);
        // Every profile field is optional. Passing only realName, for example, posts id plus
        // realname and nothing else; fields passed empty are never sent.
        if (!StringUtils.isEmpty(realName)) {
            param.put("realname", realName);
        }
        if (!StringUtils.isEmpty(relation)) {
            param.put("relation", relation);
        }
        if (!StringUtils.isEmpty(image)) {
            param.put("image", image);
        }
        if (!StringUtils.isEmpty(clock)) {
            param.put("is_clock_notify", clock);
        }
        if (!StringUtils.isEmpty(reward)) {
            param.put("is_award_notify", reward);
        }
        // Code 288 is shared with updatePatriarchAsync, whose request is identical apart from
        // being issued through a BaseFragment.
        activity.sendRequest(288, HttpMethod.POST, "http://203.0.113.1:210/v2/Patriarch/update/id/" + id , param, LoginBean.class);
    }
    /**
     * 更新家长信息
     * @param activity
     * @param id
     * @param realName / 真实姓名
     * @param relation / 家长关系
     * @param image / 头像
     * @param clock / 是否提醒打卡
     * @param reward / 是否提醒奖状
     */
    public static void updatePatriarchAsync(BaseFragment activity, String id, String realName, String relation, String image, String clock, String reward) {
        RequestParams param = new RequestParams();
        param.put("id", id);
        if (!StringUtils.isEmpty(realName)) {
            param.put("realname", realName);
        }
        if (!StringUtils.isEmpty(relation)) {
            param.put("relation", relation);
        }
        if (!StringUtils.isEmpty(image)) {
            param.put("image", image);
        }
        if (!StringUtils.isEmpty(clock)) {
            param.put("is_clock_notify", clock);
        }
        if (!StringUtils.isEmpty(reward)) {
            param.put("is_award_notify", reward);
        }
        // This is the same request as updatePatriarch, with the same code and the same LoginBean
        // response, sent through a fragment instead of an activity.
        activity.sendRequest(288, HttpMethod.POST, "http://203.0.113.1:210/v2/Patriarch/update/id/" + id , param, LoginBean.class);
    }
    /**
     * 更新家长提醒设置
     * @param activity
     * @param id / 家长id
     * @param clock / 是否提醒打卡
     * @param reward / 是否提醒奖状
     */
    public static void updatePatriarchNotify(BaseFragment activity, String id, String clock, String reward) {
        // Unlike the profile updates, id is not added as a parameter; it appears only in the URL
        // path.
        RequestParams param = new RequestParams();
        // If both clock and reward are empty, the POST carries an empty parameter set.
        if (!StringUtils.isEmpty(clock)) {
            param.put("is_clock_notify", clock);
        }
        if (!StringUtils.isEmpty(reward)) {
            param.put("is_award_notify", reward);
        }
        // Code 289 is what distinguishes this call from updatePatriarchNotifyRetry, which builds
        // the same request under code 290.
        activity.sendRequest(289, HttpMethod.POST, "http://203.0.113.1:210/v2/Patriarch/update/id/" + id , param, LoginBean.class);
    }
    /**
     * 更新家长提醒设置
     * @param activity
     * @param id / 家长id
     * @param clock / 是否提醒打卡
     * @param reward / 是否提醒奖状
     */
    public static void updatePatriarchNotifyRetry(BaseFragment activity, String id, String clock, String reward) {
        RequestParams param = new RequestParams();
        if (!StringUtils.isEmpty(clock)) {
            param.put("is_clock_notify", clock);
        }
        if (!StringUtils.isEmpty(reward)) {
            param.put("is_award_notify", reward);
        }
        // This request is identical to updatePatriarchNotify except for its code, 290.
        activity.sendRequest(290, HttpMethod.POST, "http://203.0.113.1:210/v2/Patriarch/update/id/" + id , param, LoginBean.class);
    }
   /**
     * 查询该家长所有学生
   */
    public static void getStuPatr(BaseActivity activity, String pId) {
        RequestParams param = new RequestParams();
        param.put("p_id", pId);
        // Uses code 273 and the same StudentEntity response class as the student search and bind
        // calls.
        activity.sendRequest(273, HttpMethod.GET, "http://203.0.113.1:210/v2/Stu_Patr/read/", param, StudentEntity.class);
    }
    /* 获取所有请假信息 */
    public static void getLeaveByParent(BaseActivity activity, String pId) {
        RequestParams param = new RequestParams();
        param.put("p_id", pId);
        // Code 531 is also the code TeacherApi.getTeacherLeaves uses when isApproval is "1",
        // though the endpoint and parameters differ.
        activity.sendRequest(531, HttpMethod.GET, "http://203.0.113.1:210/v2/vacate/index_patriarch/", param, LeaveEntity.class);
    }
    /* 保存请假信息 */
    public static void saveVacate(BaseActivity activity, String stuId, String type, int start_time, int end_time, String day, String remark) {
        RequestParams param = new RequestParams();
        param.put("stu_id", stuId);
        param.put("type", type);
        // start_time and end_time are ints and are put as numbers. day and remark have no
        // emptiness check, unlike the optional fields elsewhere in this class.
        param.put("start_time", start_time);
        param.put("end_time", end_time);
        param.put("day", day);
        param.put("remark", remark);
        activity.sendRequest(274, HttpMethod.POST, "http://203.0.113.1:210/v2/vacate/save/", param, null);
    }
    /* 作业 */
    public static void getHomework(BaseActivity activity, String stuId) {
        RequestParams param = new RequestParams();
        param.put("stu_id", stuId);
        // Code 8217 matches TeacherApi.getHomeworkIndex, and both request TaskEntity.
        activity.sendRequest(8217, HttpMethod.GET, "http://203.0.113.1:210/v2/homework/index_patriarch/", param, TaskEntity.class);
    }
    /* 获取考试信息 */
    public static void getExamStu(BaseActivity activity, String stuId, String cgId) {
        RequestParams param = new RequestParams();
        param.put("stu_id", stuId);
        // cgId is sent under the key c_id, not cg_id as in getCourseSchedule. Code 520 is shared
        // with TeacherApi.getExamIndex.
        param.put("c_id", cgId);
        activity.sendRequest(520, HttpMethod.GET, "http://203.0.113.1:210/v2/exam/index_patriarch/", param, ExamStuEntity.class);
    }
    /* 获取课程 */
    public static void getCourse(BaseActivity activity, String stuId) {
        RequestParams param = new RequestParams();
        param.put("stu_id", stuId);
        activity.sendRequest(275, HttpMethod.GET, "http://203.0.113.1:210/v2/course/index/", param, CourseEntity.class);
    }
    /* 获取课程表 */
    public static void getCourseSchedule(BaseActivity activity, String cgId) {
        RequestParams param = new RequestParams();
        param.put("cg_id", cgId);
        // Same code, endpoint and parameter as TeacherApi.getCourseSchedule, and no response class
        // is given.
        activity.sendRequest(530, HttpMethod.GET, "http://203.0.113.1:210/v2/course_schedule/index/", param, null);
    }
    /**
     * 提醒记录
     * @param activity
     * @param pId
     * @param stuId
     * @param date
     * @param since_id
     * @param max_id
     */
    public static void getNotifications(BaseActivity activity, String pId, String stuId, String date, String since_id, String max_id) {
        RequestParams param = new RequestParams();
        param.put("p_id", pId);
        // stuId is sent under the key s_id, the same key getStudentByNameNumber and createStuPatr
        // use for sId.
        param.put("s_id", stuId);
        // date, since_id and max_id are each optional; with all three empty, only p_id and s_id
        // are sent.
        if (!StringUtils.isEmpty(date)) {
            param.put("date", date);
        }
        if (!StringUtils.isEmpty(since_id)) {
            param.put("since_id", since_id);
        }
        if (!StringUtils.isEmpty(max_id)) {
            param.put("max_id", max_id);
        }
        activity.sendRequest(276, HttpMethod.GET, "http://203.0.113.1:210/v2/Notification/index_patriarch/", param, ParentsNotifyEntity.class);
    }
}
