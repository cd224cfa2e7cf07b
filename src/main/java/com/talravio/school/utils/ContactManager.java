/*
 * Fetches the logged-in user's friends and groups from the server in one request, parses the JSON
 * reply into friend and group lists, and pushes the results into ImManager's user, contact and
 * group caches. loadContacts sets the broadcast manager and starts the request. The reply comes
 * back through handler, which calls parseResponse, then the three refresh methods in order, then
 * broadcasts action_contact_group_refresh. The friends, groups and groupsWithMembers lists are
 * shared state: parseResponse rebuilds them and the refresh methods only read them, so the caches
 * mirror the latest successfully parsed reply.
 */
package com.talravio.school.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.RequestParams;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.api.ApiResult;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.GroupEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.http.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactManager {

    /**
     * Friends from the reply's friends array. parseResponse replaces this list wholesale, and it
     * becomes null if GsonUtil returns null, which is why the refresh methods null-check it.
     */
    private List<LoginBean> friends = new ArrayList<>();
    /**
     * Groups whose rows have status "1" only. Each entry is one representative entity per group
     * id, and its members list holds that group's rows sorted by role. Read by refreshGroupCache.
     */
    private List<GroupEntity> groups = new ArrayList<>();
    /**
     * Every group regardless of status, grouped the same way by groupMembers. Read by
     * refreshContactCache so that all members are registered as known users.
     */
    private List<GroupEntity> groupsWithMembers = new ArrayList<>();

    private Activity activity;

    private static ContactManager instance;

    /**
     * Lazily creates the single shared instance on first call. All state above lives in that one
     * object, so repeated loadContacts calls overwrite the same lists.
     */
    public static ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    /**
     * Must run before any reply arrives, because it sets broadcastManager, which the handler uses
     * to announce the refresh. A null loginUser makes requestContacts do nothing, so no refresh
     * follows.
     */
    public void loadContacts(Activity activity, LoginBean loginUser) {
        this.activity = activity;
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        requestContacts(activity, loginUser);
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * first constructs the singleton, and handleMessage runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ApiResult result = (ApiResult) msg.obj;
            if (result != null) {
                // Only the request code sent by requestContacts is handled; replies carrying any
                // other code fall through and are ignored.
                switch (result.requestCode) {
                    // 联系人和群组请求
                    case 769:
                        // status is compared as the string "200". On success, message carries the
                        // JSON body; otherwise message is treated as error text and toasted when
                        // non-empty.
                        if ("200".equals(result.status)) {
                            if (result.message != null && parseResponse(result.message)) {
                                // The caches are refreshed only after a successful parse, and the
                                // broadcast goes out last so receivers read the updated caches.
                                refreshUserCache();
                                refreshContactCache();
                                refreshGroupCache();
                                if(broadcastManager != null) broadcastManager.sendBroadcast(new Intent("action_contact_group_refresh"));
                            }
                        } else {
                            if (!StringUtils.isEmpty(result.message)) {
                                ToastUtils.show(result.message);
                            }
                        }
                        break;
                }
            }
        }
    };

    /** 请求联系人和群组 **/
    private void requestContacts(Activity activity, LoginBean user) {
        if(user != null) {
            RequestParams params = new RequestParams();
            // The server looks contacts up by the user's telephone number, which is also the key
            // used for every cached EaseUser.
            params.put("owner_username", user.getTelphone());

            Logger.errorTagged("HXContactHelper", "contactList");
            // The request code passed here is the one the handler switches on; the reply reaches
            // handler as an ApiResult in Message.obj.
            ApiClient.request(activity, ApiClient.HttpMethod.GET, "http://203.0.113.10:210/v2/friend/index/", params, 769, handler, LoginBean.class);
        }
    }

    /** 刷新用户信息使用的Map **/
    private void refreshUserCache() {
        // The live contact map is cleared first so friends that are absent from the new reply do
        // not linger in it.
        ImManager.getInstance().getContactMap().clear();
        Map<String, EaseUser> userMap = new HashMap<>();

        if (friends != null && friends.size() > 0) {
            for (int i = 0; i < friends.size(); i++) {
                // Each friend becomes an EaseUser keyed by telephone; a later friend with the same
                // telephone replaces an earlier one in the map.
                EaseUser user = new EaseUser(friends.get(i).getTelphone());
                user.setNick(friends.get(i).getRealname());
                user.setAvatar(friends.get(i).getImage());
                user.setTelephone(friends.get(i).getTelphone());
                user.setId(friends.get(i).getUser_id());
                EaseCommonUtils.setUserInitialLetter(user);
                userMap.put(friends.get(i).getTelphone(), user);
            }
        }

        if (userMap instanceof Hashtable<?, ?>) {
            userMap = (Map<String, EaseUser>) ((Hashtable<String, EaseUser>) userMap).clone();
        }
        ImManager.getInstance().saveContactMap(userMap);
        ImManager.getInstance().getContactMap().putAll(userMap);
        // Built from the map's values, so the list holds one entry per telephone, in no particular
        // order.
        List<EaseUser> users = new ArrayList<EaseUser>(userMap.values());
        ImManager.getInstance().saveContactList(users);

    }

    /** 刷新群成员信息使用的Map **/
    private void refreshContactCache() {
        // Collects every user the app may need to display: friends plus every member of every
        // group, whatever the group's status.
        Map<String, EaseUser> easeUserMap = new HashMap<>();

        if (friends != null && friends.size() > 0) {
            for (int i = 0; i < friends.size(); i++) {
                EaseUser user = new EaseUser(friends.get(i).getTelphone());
                user.setNick(friends.get(i).getRealname());
                user.setAvatar(friends.get(i).getImage());
                user.setTelephone(friends.get(i).getTelphone());
                user.setId(friends.get(i).getUser_id());
                EaseCommonUtils.setUserInitialLetter(user);
                easeUserMap.put(friends.get(i).getTelphone(), user);
            }
        }

        if (groupsWithMembers != null && groupsWithMembers.size() > 0) {
            for (int i = 0; i < groupsWithMembers.size(); i++) {
                if (groupsWithMembers.get(i).getMembers() != null) {
                    for (GroupEntity m : groupsWithMembers.get(i).getMembers()) {
                        // Members are keyed by member_name, which is also stored as the telephone,
                        // so it lines up with the friend keys. Members are put after friends, so a
                        // member who is also a friend replaces the friend entry, and the
                        // replacement has no id set.
                        EaseUser user = new EaseUser(m.getMember_name());
                        user.setNick(m.getRealname());
                        user.setAvatar(m.getImage());
                        user.setTelephone(m.getMember_name());
                        EaseCommonUtils.setUserInitialLetter(user);
                        easeUserMap.put(m.getMember_name(), user);
                    }
                }
            }
        }
        if (easeUserMap instanceof Hashtable<?, ?>) {
            easeUserMap = (Map<String, EaseUser>) ((Hashtable<String, EaseUser>) easeUserMap).clone();
        }

        List<EaseUser> easeUsers = new ArrayList<>(easeUserMap.values());
        ImManager.getInstance().saveAllUserMap(easeUserMap);
        ImManager.getInstance().saveAllUserList(easeUsers);
    }

    /** 刷新群信息使用的Map **/
    private void refreshGroupCache() {
        // Groups are keyed by hx_group_id; two groups sharing that id leave only the later one.
        Map<String, EaseGroup> easeGroupMap = new HashMap<>();

        if (groups != null && groups.size() > 0) {
            for (int i = 0; i < groups.size(); i++) {
                EaseGroup group = new EaseGroup();
                group.setId(groups.get(i).getId());
                group.setHx_group_id(groups.get(i).getHx_group_id());
                group.setName(groups.get(i).getName());
                group.setDesc(groups.get(i).getDesc());
                group.setAvatar(groups.get(i).getImage());
                group.setRealname(groups.get(i).getRealname());
                group.setOwner_name(groups.get(i).getOwner_name());

                // Joins member names with '&' and then drops the trailing separator. For example,
                // members a, b, c give "a&b&c"; a group with no members gets an empty string.
                StringBuilder builder = new StringBuilder();
                if(groups.get(i).getMembers() != null && groups.get(i).getMembers().size() > 0) {
                    for(GroupEntity entity : groups.get(i).getMembers()) {
                        builder.append(entity.getMember_name()).append("&");
                    }
                    builder.deleteCharAt(builder.length() - 1);
                } else {
                    builder.append("");
                }
                group.setMemberStr(builder.toString());
                easeGroupMap.put(groups.get(i).getHx_group_id(), group);
            }
        }

        List<EaseGroup> easeGroups = new ArrayList<>(easeGroupMap.values());
        ImManager.getInstance().saveGroupMap(easeGroupMap);
        ImManager.getInstance().saveGroupList(easeGroups);
        // Groups are marked as synced only after both the map and the list are saved.
        ImManager.getInstance().setGroupsSynced(true);
    }

    /**
     * 解析服务器返回的联系人，群组，群成员；解析失败返回false，缓存保持不变
     */
    private boolean parseResponse(String json) {

        // The lists are emptied before parsing, so a reply missing the friends or groups key, or
        // holding an empty array there, leaves that list empty.
        friends.clear();
        groups.clear();
        groupsWithMembers.clear();

        // friends=好友列表；groups=群组列表
        try {
            JSONObject object = new JSONObject(json);

            if (object.has("friends")) {
                JSONArray array = object.optJSONArray("friends");
                if (array != null && array.length() > 0) {
                    // GsonUtil returns null if any element fails to convert, so friends can become
                    // null here.
                    friends = (List<LoginBean>) GsonUtil.parseObject(array, LoginBean.class);

                }
            }

            if (object.has("groups")) {
                JSONArray array = object.optJSONArray("groups");
                if (array != null && array.length() > 0) {
                    groups = (List<GroupEntity>) GsonUtil.parseObject(array, GroupEntity.class);
                    // Runs before the status filter below, on the raw per-row list, so
                    // groupsWithMembers covers groups of every status.
                    groupMembers();
                    if(groups != null && groups.size() > 0) {
                        // 按群ID分组（仅status为1的记录）
                        Map<String, List<GroupEntity>> tempMap = new HashMap<>();
                        for(int i = 0; i < groups.size(); i++) {
                            // Rows whose status is null or anything other than "1" are skipped, so
                            // a group with no "1" rows is left out of groups entirely.
                            if(groups.get(i).getStatus() != null && groups.get(i).getStatus().equals("1")) {
                                if(tempMap.containsKey(groups.get(i).getId())) {
                                    tempMap.get(groups.get(i).getId()).add(groups.get(i));
                                } else {
                                    List<GroupEntity> entities = new ArrayList<>();
                                    entities.add(groups.get(i));
                                    tempMap.put(groups.get(i).getId(), entities);
                                }
                            }
                        }
                        // groups is emptied and refilled with one representative per id: the first
                        // kept row of each group, whose members list is that group's kept rows.
                        // HashMap iteration makes this order arbitrary until the sort below.
                        groups.clear();
                        for(String id : tempMap.keySet()) {
                            List<GroupEntity> entities = tempMap.get(id);
                            GroupEntity group = entities.get(0);
                            group.setMembers(entities);
                            groups.add(group);
                            // 排序成员
                            Collections.sort(entities, new Comparator() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    return compareRole((GroupEntity)o1, (GroupEntity)o2);
                                }

                                public int compareRole(final GroupEntity entity, final GroupEntity entity2) {
                                    // Orders members by numeric role, highest first; for example,
                                    // roles "1","3","2" become 3,2,1. A non-numeric role throws,
                                    // and the outer catch turns that into a false result.
                                    return Integer.valueOf(entity2.getRole()) - Integer.valueOf(entity.getRole());

                                }
                            });
                        }

                        // 排序群
                        Collections.sort(groups, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareId((GroupEntity)o1, (GroupEntity)o2);
                            }

                            public int compareId(final GroupEntity entity, final GroupEntity entity2) {
                                int diff = 0;
                                try {
                                    // Orders groups by numeric id, highest first; for example, ids
                                    // 7 and 12 put 12 before 7. If either id is not an integer,
                                    // the pair compares as equal.
                                    diff = Integer.valueOf(entity2.getId()) - Integer.valueOf(entity.getId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return diff;
                            }
                        });
                    }
                }
            }
            // Also reached when neither key is present, so an empty reply counts as success and
            // the refresh then empties the caches.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Groups the raw rows by id into groupsWithMembers without filtering on status, using the same
     * member and group ordering as parseResponse.
     */
    private void groupMembers() {
        if(groups != null && groups.size() > 0) {
            // 按群ID分组
            Map<String, List<GroupEntity>> tempMap = new HashMap<>();
            // Every row is kept here, so a group appears as long as it has any row at all.
            for(int i = 0; i < groups.size(); i++) {if(tempMap.containsKey(groups.get(i).getId())) {
                tempMap.get(groups.get(i).getId()).add(groups.get(i));
            } else {
                List<GroupEntity> entities = new ArrayList<>();
                entities.add(groups.get(i));
                tempMap.put(groups.get(i).getId(), entities);
            }
            }
            groupsWithMembers.clear();
            for(String id : tempMap.keySet()) {
                List<GroupEntity> entities = tempMap.get(id);
                GroupEntity group = entities.get(0);
                group.setMembers(entities);
                groupsWithMembers.add(group);
                // 排序成员
                Collections.sort(entities, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareRole((GroupEntity)o1, (GroupEntity)o2);
                    }

                    public int compareRole(final GroupEntity entity, final GroupEntity entity2) {
                        // Same highest-role-first order as in parseResponse; a non-numeric role
                        // throws out through parseResponse's try and makes it return false.
                        return Integer.valueOf(entity2.getRole()) - Integer.valueOf(entity.getRole());

                    }
                });
            }

            // 排序群
            Collections.sort(groupsWithMembers, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareId((GroupEntity)o1, (GroupEntity)o2);
                }

                public int compareId(final GroupEntity entity, final GroupEntity entity2) {
                    int diff = 0;
                    try {
                        diff = Integer.valueOf(entity2.getId()) - Integer.valueOf(entity.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return diff;
                }
            });
        }
    }

}
