/*
 * Builds friend, friend-request and group requests and hands each to the caller's
 * BaseActivity.sendRequest along with a numeric request code, an HTTP method, an endpoint URL on
 * one hard-coded server, the parameters and an optional entity class for the response. Most calls
 * send form-style RequestParams. saveGroup and saveGroupMembers instead assemble a JSONObject body
 * so they can carry nested arrays. No state is kept between calls: each static method stands alone
 * and returns void, leaving the response to sendRequest and the activity.
 */
package com.talravio.school.api;

import com.loopj.android.http.RequestParams;
import com.hyphenate.easeui.domain.EaseUser;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.entity.GroupEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.http.ApiClient.HttpMethod;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendApi {

    /* 获取好友列表 */
    public static void getFriendList(BaseActivity activity, String ownerName) {
        RequestParams param = new RequestParams();
        param.put("owner_username", ownerName);
        // No response class is given (null), and the request code, 769, is the same one
        // getFriendInfo uses.
        activity.sendRequest(769, HttpMethod.GET, "http://203.0.113.1:210/v2/friend/index/", param, null);
    }

    /* 获取用户信息 */
    public static void getFriendInfo(BaseActivity activity, String friendId, String phoneNum) {
        RequestParams param = new RequestParams();
        param.put("friend_username", friendId);
        param.put("owner_username", phoneNum);
        // Reuses request code 769 from getFriendList, but this call asks for the response as a
        // LoginBean.
        activity.sendRequest(769, HttpMethod.GET, "http://203.0.113.1:210/v2/friend/read/",param, LoginBean.class);
    }

    /* 发送好友请求 */
    public static void saveFriendRequest(BaseActivity activity, String fromUser, String toUser, String role, String id) {
        RequestParams param = new RequestParams();
        param.put("from_user", fromUser);
        param.put("to_user", toUser);
        param.put("role", role);
        param.put("id", id);
        activity.sendRequest(770, HttpMethod.POST, "http://203.0.113.1:210/v2/friend_request/save", param, null);
    }
    /* 获取好友请求 */
    public static void getFriendRequests(BaseActivity activity, String toUser) {
        RequestParams param = new RequestParams();
        param.put("to_user", toUser);
        activity.sendRequest(773, HttpMethod.GET, "http://203.0.113.1:210/v2/friend_request/index/", param, LoginBean.class);
    }
    /* 创建群组 */
    public static void saveGroup(BaseActivity activity, String groupName, String ownerId, String owner, String desc, List<EaseUser> easeUsers) {
        // The body is built as JSON rather than RequestParams so that members can be sent as an
        // array of objects.
        JSONObject body = new JSONObject();
        try {
            body.put("groupname", groupName);
            body.put("owner_id", ownerId);
            body.put("owner", owner);
            body.put("desc", desc);
            JSONArray members = new JSONArray();
            // A null or empty list skips the loop but still produces an empty "members" array, so
            // the key is always present in the body.
            if (easeUsers != null && easeUsers.size() > 0) {
                // 最后一个元素不加入成员列表
                for (int i = 0; i < easeUsers.size() - 1; i++) {
                    // The loop bound is size() - 1. With three users, indices 0 and 1 become
                    // member objects. With exactly one user the body never runs and members stays
                    // empty.
                    JSONObject member = new JSONObject();
                    member.put("member_id", easeUsers.get(i).getId());
                    member.put("tel", easeUsers.get(i).getTelephone());
                    members.put(member);
                }
            }
            body.put("members", members);
        } catch (JSONException e) {
            // A JSONException is only printed here; execution continues to the send below.
            e.printStackTrace();
        }
        // Because this call sits after the catch, the POST goes out even if building the body
        // failed, carrying whatever fields were added before the failure.
        activity.sendRequest(774, HttpMethod.POST, "http://203.0.113.1:210/v2/group/save/", body, GroupEntity.class);
    }
    /* 删除群组 */
    public static void deleteGroup(BaseActivity activity, String username, String id) {
        RequestParams param = new RequestParams();
        param.put("owner_name", username);
        param.put("id", id);
        activity.sendRequest(775, HttpMethod.DELETE, "http://203.0.113.1:210/v2/group/delete/", param, null);
    }
    /* 保存群成员 */
    public static void saveGroupMembers(BaseActivity activity, String fromUser, String[] to_user, String id) {
        JSONObject body = new JSONObject();
        try {
            body.put("from_user", fromUser);
            body.put("id", id);
            // When to_user is null, the "to_user" key is left out entirely rather than sent as an
            // empty array.
            if (to_user != null) {
                JSONArray members = new JSONArray();
                for (int i = 0; i < to_user.length; i++) {
                    // Each entry is added as a plain string, giving a flat string array, unlike
                    // saveGroup's array of member objects.
                    members.put(to_user[i].toString());
                }
                body.put("to_user", members);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // As in saveGroup, this runs after the catch, so a JSON failure is only logged and the
        // POST is still sent.
        activity.sendRequest(776, HttpMethod.POST, "http://203.0.113.1:210/v2/group_members/save/", body, null);
    }
    /* 删除群成员 */
    public static void deleteGroupMember(BaseActivity activity, String fromUser, String toUser, String groupId) {
        RequestParams param = new RequestParams();
        param.put("from_user", fromUser);
        param.put("to_user", toUser);
        param.put("id", groupId);
        // This call goes out as GET under code 777, with the group id under the key "id".
        activity.sendRequest(777, HttpMethod.GET, "http://203.0.113.1:210/v2/group_members/delete/", param, null);
    }
    /* 退出群组 */
    public static void exitGroup(BaseActivity activity, String userId, String groupId) {
        RequestParams param = new RequestParams();
        param.put("to_user", userId);
        param.put("id", groupId);
        // Unlike deleteGroupMember, there is no from_user here: only to_user and id go to a
        // separate quit endpoint, and the response is requested as a LoginBean.
        activity.sendRequest(784, HttpMethod.GET, "http://203.0.113.1:210/v2/group_members/delete_quit/", param, LoginBean.class);
    }
}
