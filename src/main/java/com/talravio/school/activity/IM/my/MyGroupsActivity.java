/*
 * Shows the user's group chats in a pull-to-refresh list and keeps ImManager's caches of contacts,
 * group members and groups in step with the server. A pull, or a local "action_group_changed"
 * broadcast received while this screen is on top, calls FriendApi.getFriendList. The reply arrives
 * in onMessageResult, where parseResponse turns the JSON into the friends, groups and mergedGroups
 * fields. The three cache methods then write those fields into ImManager, and refreshAdapter
 * rebuilds the list from ImManager's group cache, so a reply only shows once cacheGroups has
 * stored it. Row clicks open either the contact picker or a group chat.
 */
package com.talravio.school.activity.IM.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.my.adapter.GroupAdapter;
import com.talravio.school.activity.IM.ui.ChatActivity;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.FriendApi;
import com.talravio.school.utils.GsonUtil;
import com.talravio.school.utils.TitleBarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupsActivity extends BaseActivity {
    /**
     * Points at the live screen from initViews until onDestroy resets it, so code reading it must
     * allow for null.
     */
    public static MyGroupsActivity instance;
    /**
     * Group rows the adapter shows. initData and refreshAdapter replace it with ImManager's cached
     * list, while parseResponse overwrites it with the status-filtered, merged groups that
     * cacheGroups then stores.
     */
    protected List<EaseGroup> groups = new ArrayList<>();
    /**
     * 因为response中群体和成员是多对多的关系，所以通过group_id，把拥有同样groupid的成员进行汇总merge
     */
    private List<EaseGroup> mergedGroups = new ArrayList<>();
    /**
     * Friends parsed from the last reply; cacheFriends and cacheMembers both build users from it,
     * keyed by telephone.
     */
    private List<LoginBean> friends = new ArrayList<>();
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private InputMethodManager inputMethodManager;

    private LoginBean currentUser;
    private GroupAdapter adapter;

    /**
     * Kept as fields so onDestroy can unregister the same receiver that registerGroupReceiver
     * added.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver groupChangedReceiver;

    /**
     * Every message first stops the refresh spinner; what 0 reloads the list from the cache, what
     * 1 shows the group-load failure toast, and other codes do nothing more.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            swipeRefreshLayout.setRefreshing(false);
            switch (msg.what) {
                case 0:
                    refreshAdapter();
                    break;
                case 1:
                    Toast.makeText(MyGroupsActivity.this, R.string.Failed_to_get_group_chat_information,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void initLayout() {
        setContentView(R.layout.sm_fragment_groups);
    }

    @Override
    public void initData() {
        // The logged-in user comes from the BaseActivity bundle; if it is absent, openContactList
        // sends no request.
        currentUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        // A null cache result keeps the initial empty list, so the adapter built in initListView
        // is not handed null.
        if (ImManager.getInstance().getGroups(false)!=null){
            groups=ImManager.getInstance().getGroups(false);
        }
    }

    @Override
    public void initWidget() {
        initTopBar();
        initViews();
    }

    private void initTopBar() {
        TitleBarHelper.createMyGroupsTitle(this);
    }

    private void initViews() {
        // Set while the views are built; onDestroy resets it to null.
        instance = this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initSwipeRefresh();
        initListView();
    }


    /**
     * 获取好友列表请求
     */
    public void openContactList() {
        // Without a user there is no telephone to query, so nothing is sent and no reply arrives.
        if (currentUser != null) {
            Logger.errorTagged("MyGroupsActivity","contactList");
            // The reply comes back through onMessageResult, which is where the refresh spinner is
            // stopped.
            FriendApi.getFriendList(this, currentUser.getTelphone());
        }
    }

    private void initSwipeRefresh() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                openContactList();
            }
        });
    }

    /**
     * init Listview
     */
    private void initListView() {
        listView = (ListView) findViewById(R.id.list);
        // The second argument is passed to GroupAdapter as is; refreshAdapter builds its adapters
        // the same way.
        adapter = new GroupAdapter(MyGroupsActivity.this, 1, groups);
        listView.setAdapter(adapter);
//    创建群聊
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the new-group row and group rows begin at position 2, so a row at
                // position p shows adapter item p - 2; tapping position 5, for example, opens the
                // chat of adapter item 3.
                if (position == 1) {
                    //新建群聊
                    startActivityForResult(new Intent(MyGroupsActivity.this, MyGroupPickContactsActivity.class), 0);
                } else {
                    Intent intent = new Intent(MyGroupsActivity.this,
                            ChatActivity.class);
                    // it is group chat
                    intent.putExtra("chatType", 2);
                    // The chat is keyed by the group's hx_group_id, and its title is the nick that
                    // EaseUserUtils resolves for the group's name.
                    intent.putExtra("userId", adapter.getItem(position - 2).getHx_group_id());
                    intent.putExtra("realName", EaseUserUtils.getUserInfo(adapter.getItem(position -
                            2).getName()).getNick());
                    //开启聊天室
                    startActivityForResult(intent, 0);
                }
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on any touch of the list when the window's soft input mode is
                // not the hidden state and some view holds focus; the focus check comes first
                // because that view's window token is needed.
                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        && getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(
                            MyGroupsActivity.this.getCurrentFocus()
                                    .getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false leaves the event unconsumed, so scrolling and item clicks still
                // work.
                return false;
            }
        });
        // Registered once per activity here; onDestroy pairs it with the unregister.
        registerGroupReceiver();
    }

    void registerGroupReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_group_changed");
        groupChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.errorTagged("MyGroupsActivity","ACTION_GROUP_CHANAGED");
                if (intent.getAction().equals("action_group_changed")) {
                    // Reloads only while this activity is the top one; after a change made from
                    // another screen, onResume rereads the cache when this screen returns, without
                    // a network call.
                    if (EaseCommonUtils.getTopActivity(MyGroupsActivity.this).equals(MyGroupsActivity.class.getName()))
                        openContactList();
                }
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A LocalBroadcastManager receiver only gets broadcasts sent through LocalBroadcastManager
        // inside this app's process.
        localBroadcastManager.registerReceiver(groupChangedReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the picker and the chat, both launched with request code 0, are not handled
        // here; onResume reloads the list when this screen returns.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, the first included, so the list shows whatever
        // ImManager's group cache holds at that moment.
        refreshAdapter();
        super.onResume();
    }

    /**
     * 刷新群聊界面
     */
    private void refreshAdapter() {
        // The field is replaced by the cached list and a fresh adapter is set, so this shows what
        // cacheGroups last stored and drops any state the old adapter held.
        groups= ImManager.getInstance().getGroups(false);
        adapter = new GroupAdapter(context, 1, groups);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both null checks cover a destroy that happens before initListView registered the
        // receiver.
        if (localBroadcastManager != null && groupChangedReceiver != null)
            localBroadcastManager.unregisterReceiver(groupChangedReceiver);
        instance = null;
    }


    @Override
    protected void onMessageResult(String status, int id, String result, Object extra) {
        switch (id) {
            // Only replies with id 769 are handled, and each one stops the spinner first, whatever
            // the outcome.
            case 769:
                swipeRefreshLayout.setRefreshing(false);
                // A "200" status with a null result leaves both the list and the caches untouched.
                if ("200".equals(status)) {
                    if (result != null) {
                        // The order matters here. parseResponse fills friends, groups and
                        // mergedGroups before the cache steps read them; a reply it cannot parse
                        // leaves the caches as they were. cacheGroups must run before
                        // refreshAdapter, because refreshAdapter reloads from the ImManager group
                        // cache.
                        if (parseResponse(result)) {
                            cacheFriends();
                            cacheMembers();
                            cacheGroups();
                        }
                        refreshAdapter();
                    }
                } else {
                    // On any other status, the result text, when not empty, is shown as a toast.
                    if (!StringUtils.isEmpty(result))
                        ToastUtils.show(result);
                }
                break;
        }
    }

    /**
     * 把好友列表设置成缓存
     */
    private void cacheFriends(){
        // The in-memory contact map is emptied first so friends the server dropped disappear; it
        // is then refilled from the same map that saveContactMap stores.
        ImManager.getInstance().getContactMap().clear();
        Map<String, EaseUser> userMap =new HashMap<>();
        if (friends!=null&&friends.size()>0){
            for (int i = 0; i < friends.size(); i++) {
                EaseUser user = new EaseUser(friends.get(i).getTelphone());
                user.setNick(friends.get(i).getRealname());
                user.setAvatar(friends.get(i).getImage());
                user.setTelephone(friends.get(i).getTelphone());
                user.setId(friends.get(i).getUser_id());
                EaseCommonUtils.setUserInitialLetter(user);
                // Users are keyed by telephone, so when two friends share a number the later one
                // in the list wins.
                userMap.put(friends.get(i).getTelphone(), user);
            }
        }

        if (userMap instanceof Hashtable) {
            userMap = (Map<String, EaseUser>)((Hashtable<String, EaseUser>) userMap).clone();
        }
        ImManager.getInstance().saveContactMap(userMap);
        ImManager.getInstance().getContactMap().putAll(userMap);
        List<EaseUser> userlist = new ArrayList<>(userMap.values());
        ImManager.getInstance().saveContactList(userlist);
    }

    /**
     * 把群成员设置成缓存
     */
    private void cacheMembers(){
        // Starts from the same friend users as cacheFriends, so the all-users cache covers friends
        // and group members together.
        Map<String, EaseUser> userMap =new HashMap<>();
        if (friends!=null&&friends.size()>0){
            for (int i = 0; i < friends.size(); i++) {
                EaseUser user = new EaseUser(friends.get(i).getTelphone());
                user.setNick(friends.get(i).getRealname());
                user.setAvatar(friends.get(i).getImage());
                user.setTelephone(friends.get(i).getTelphone());
                user.setId(friends.get(i).getUser_id());
                EaseCommonUtils.setUserInitialLetter(user);
                userMap.put(friends.get(i).getTelphone(), user);
            }
        }

        // Members come from mergedGroups, which groupMembers built from the parsed rows before any
        // status filtering.
        if (mergedGroups!=null&&mergedGroups.size()>0){
            for (int i = 0; i < mergedGroups.size(); i++) {
                if (mergedGroups.get(i).getMembers()!=null)
                for (EaseGroup member:mergedGroups.get(i).getMembers()){
                    EaseUser user=new EaseUser(member.getMember_name());
                    user.setNick(member.getRealname());
                    user.setAvatar(member.getAvatar());
                    user.setInitialLetter(member.getRealname());
                    user.setTelephone(member.getMember_name());
                    EaseCommonUtils.setUserInitialLetter(user);
                    // Member users are put after the friends and keyed by member_name, so a member
                    // whose name equals a friend's telephone replaces that friend's entry, and the
                    // new entry carries no id because members are not given one.
                    userMap.put(member.getMember_name(),user);
                }
            }
        }
        if (userMap instanceof Hashtable) {
            userMap = (Map<String, EaseUser>)((Hashtable<String, EaseUser>) userMap).clone();
        }
        List<EaseUser> userlist = new ArrayList<>(userMap.values());
        ImManager.getInstance().saveAllUserMap(userMap);
        ImManager.getInstance().saveAllUserList(userlist);
    }

    /**
     * 把群列表设置成缓存
     */
    private void cacheGroups(){
        Map<String, EaseGroup> groupsmap = new HashMap<>();
        if (groups!=null&&groups.size()>0){
            for (int i = 0; i < groups.size(); i++) {
                // Copies the shown fields into a new EaseGroup and flattens the member objects
                // into a single string.
                EaseGroup group = new EaseGroup();
                group.setId(groups.get(i).getId());
                group.setHx_group_id(groups.get(i).getHx_group_id());
                group.setName(groups.get(i).getName());
                group.setDesc(groups.get(i).getDesc());
                group.setAvatar(groups.get(i).getAvatar());
                group.setRealname(groups.get(i).getRealname());
                group.setOwner_name(groups.get(i).getOwner_name());

                StringBuilder membernames=new StringBuilder();
                if (groups.get(i).getMembers()!=null&&groups.get(i).getMembers().size()>0){
                    for (EaseGroup member:groups.get(i).getMembers()){
                        membernames.append(member.getMember_name()).append("&");
                    }
                    // Member names are joined with "&" and the trailing separator is removed, so
                    // members a, b and c give "a&b&c"; a group without members stores the empty
                    // string.
                    membernames.deleteCharAt(membernames.length() - 1);
                }else {
                    membernames.append("");
                }

                group.setMemberStr(membernames.toString());

                // Keyed by hx_group_id, so two groups with the same hx id keep only the later one.
                groupsmap.put(groups.get(i).getHx_group_id(),group);
            }
        }
        List<EaseGroup> groupList = new ArrayList<>(groupsmap.values());
        ImManager.getInstance().saveGroupMap(groupsmap);
        ImManager.getInstance().saveGroupList(groupList);
        // Called with true after saving, whereas the other calls in this class pass false; the
        // returned list is not used here.
        ImManager.getInstance().getGroups(true);
    }

    /**
     * Fills friends, groups and mergedGroups from a reply shaped as {status, data:{friends:[...],
     * groups:[...]}} and returns whether parsing finished without an exception. A reply whose
     * status is not "success", or that has no data object, still returns true and leaves the three
     * lists unchanged, so the caller caches the lists it already had.
     */
    private boolean parseResponse(String response){

        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optString("status").equals("success")){
                if (jsonObject.has("data")){
                    JSONObject jsonData = jsonObject.optJSONObject("data");
                    if (jsonData!=null){
                        // The lists are cleared before reading, so a data object without friends
                        // or groups leaves that list empty rather than stale.
                        friends.clear();
                        groups.clear();
                        mergedGroups.clear();

                        //解析friend数组
                        if (jsonData.has("friends")){
                            JSONArray array = jsonData.optJSONArray("friends");
                            if (array!=null&&array.length()>0){
                                // The field is replaced by the list GsonUtil returns, not filled
                                // in place.
                                friends = (List) GsonUtil.parseObject(array, LoginBean.class);
                            }
                        }

                        //解析groups的每个group的members数组
                        if (jsonData.has("groups")){
                            JSONArray array = jsonData.optJSONArray("groups");
                            if (array!=null&&array.length()>0){
                                // Each element pairs one group with one member, carrying group
                                // fields such as id and hx_group_id next to that member's name,
                                // role and status, so one group can appear in several rows.
                                groups = (List) GsonUtil.parseObject(array, EaseGroup.class);
                                // Runs on the unfiltered rows, building mergedGroups before this
                                // method filters groups by status and rebuilds it.
                                groupMembers();
                                //通过group_id,把groups中数据汇总,每个group存有了对应的members list
                                if (groups!=null&&groups.size()>0){
                                    Map<String, List<EaseGroup> > groupsmap = new HashMap<String, List<EaseGroup> >();
                                    for (int i = 0; i < groups.size(); i++) {
                                        // Only rows with status "1" take part here, so a group
                                        // with no such row drops out of groups, though it stays in
                                        // mergedGroups.
                                        if (groups.get(i).getStatus()!=null&&groups.get(i).getStatus().equals("1")){
                                            if (groupsmap.containsKey(groups.get(i).getId())){
                                                groupsmap.get(groups.get(i).getId()).add(groups.get(i));
                                            }else {
                                                List<EaseGroup> newGroup=new ArrayList<>();
                                                newGroup.add(groups.get(i));
                                                groupsmap.put(groups.get(i).getId(),newGroup);
                                            }
                                        }
                                    }
                                    groups.clear();
                                    // HashMap key order is unspecified, so the merged groups are
                                    // sorted afterwards to give a fixed order.
                                    Set<String> keyset = groupsmap.keySet();
                                    for (String key:keyset){
                                        List<EaseGroup> members =  groupsmap.get(key);
                                        EaseGroup group=members.get(0);
                                        // The first row of each id stands for the group and
                                        // carries all of that id's rows, itself included, as its
                                        // members. mergedGroups holds the same row objects, so
                                        // when that row is also the group's first row overall,
                                        // this call replaces the member list groupMembers gave it
                                        // with the status-filtered one.
                                        group.setMembers(members);
                                        groups.add(group);

                                        //对members中的成员按照role属性由高往低排序
                                        Collections.sort(members, new Comparator() {
                                            @Override
                                            public int compare(Object o1, Object o2) {
                                                return compareByRole((EaseGroup) o1, (EaseGroup) o2);
                                            }
                                            public int compareByRole(EaseGroup group1, EaseGroup group2){
                                                // Role strings are parsed as integers and ordered
                                                // high to low, so roles 1, 3, 2 sort to 3, 2, 1; a
                                                // non-numeric role throws out of the sort and makes
                                                // parseResponse return false.
                                                return Integer.valueOf(group2.getRole()).intValue()-Integer.valueOf(group1.getRole()).intValue();
                                            }
                                        });
                                    }
                                    //对所有的group按照group_id排序
                                    Collections.sort(groups, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            return compareById((EaseGroup)o1,(EaseGroup)o2);
                                        }

                                        public int compareById(EaseGroup group1, EaseGroup group2){
                                            int result=0;
                                            try{
                                                // Ids are ordered numerically from high to low, so
                                                // "3", "10", "7" sort to 10, 7, 3; when either id is
                                                // not numeric the pair compares as equal instead of
                                                // failing.
                                                result= Integer.valueOf(group2.getId()).intValue()-Integer.valueOf(group1.getId()).intValue();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            return result;
                                        }
                                    });

                                }
                            }
                        }
                    }
                }

            }
            return true;
        } catch (Exception e) {
            // Parsing stops at the first exception and returns false, so the caller caches none
            // of what the lists hold at that point.
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Builds mergedGroups from every parsed row, grouping by id as parseResponse does but without
     * the status filter; it reads the raw rows, so it must run before parseResponse clears and
     * rebuilds groups.
     */
    private void groupMembers(){
        //通过group_id,把groups中数据汇总,每个group存有了对应的members list
        if (groups!=null&&groups.size()>0){
            Map<String, List<EaseGroup> > groupsmap = new HashMap<String, List<EaseGroup> >();
            for (int i = 0; i < groups.size(); i++) {
                if (groupsmap.containsKey(groups.get(i).getId())){
                    groupsmap.get(groups.get(i).getId()).add(groups.get(i));
                }else {
                    List<EaseGroup> newGroup=new ArrayList<>();
                    newGroup.add(groups.get(i));
                    groupsmap.put(groups.get(i).getId(),newGroup);
                }
            }
            // Cleared here as well, so a call made while mergedGroups still holds an earlier
            // result does not mix the two.
            mergedGroups.clear();
            Set<String> keyset = groupsmap.keySet();
            for (String key:keyset){
                List<EaseGroup> members =  groupsmap.get(key);
                EaseGroup group=members.get(0);
                group.setMembers(members);
                mergedGroups.add(group);

                //对members中的成员按照role属性由高往低排序
                Collections.sort(members, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByRole((EaseGroup) o1, (EaseGroup) o2);
                    }
                    public int compareByRole(EaseGroup group1, EaseGroup group2){
                        // Same role order as in parseResponse; a non-numeric role throws up to
                        // parseResponse's catch.
                        return Integer.valueOf(group2.getRole()).intValue()-Integer.valueOf(group1.getRole()).intValue();
                    }
                });
            }
            //对所有的group按照group_id排序
            Collections.sort(mergedGroups, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareById((EaseGroup)o1,(EaseGroup)o2);
                }

                public int compareById(EaseGroup group1, EaseGroup group2){
                    int result=0;
                    try{
                        // Same id order as in parseResponse, highest id first, with non-numeric
                        // ids treated as equal.
                        result= Integer.valueOf(group2.getId()).intValue()-Integer.valueOf(group1.getId()).intValue();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return result;
                }
            });

        }
    }

}
