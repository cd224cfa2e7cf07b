/*
 * Shows the signed-in user's contact list. It is first filled from the contacts ImManager already
 * holds, and refreshed from the server when the user pulls down. A pull calls requestContacts, and
 * the reply lands in messageHandler. A successful reply is parsed into friendList, groups and
 * groupsWithMembers; cacheContacts, cacheAllUsers and cacheGroups then turn these into EaseUser
 * and EaseGroup maps stored through ImManager, and refresh redraws the list from ImManager's
 * contact map. A context-menu delete sends a second request, whose reply removes the contact from
 * the database, from memory and from the list.
 */
package com.talravio.school.activity.IM.my;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.ui.EaseContactListFragment;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.util.EMLog;
import com.hyphenate.util.NetUtils;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.conference.ConferenceActivity;
import com.talravio.school.activity.IM.db.ChatDatabase;
import com.talravio.school.activity.IM.db.ContactDao;
import com.talravio.school.activity.IM.ui.ChatActivity;
import com.talravio.school.activity.IM.ui.PublicChatRoomsActivity;
import com.talravio.school.activity.IM.ui.RobotsActivity;
import com.talravio.school.activity.IM.widget.ContactItemView;
import com.talravio.school.api.ApiResult;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.GroupEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.http.ApiClient;
import com.talravio.school.utils.GsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联系人列表页
 */
public class FriendListFragment extends EaseContactListFragment {

	private static final String TAG = FriendListFragment.class.getSimpleName();
	private ContactSyncListener contactListener;
	private ContactInfoSyncListener contactInfoListener;
	private ContactItemView applicationItem;
	/**
	 * Created lazily in refresh and read only there, for the unread count that drives the header
	 * badge.
	 */
	private ChatDatabase inviteDao;
	private LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());
	private GroupRefreshListener groupListener;

	private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set true at the end of initView, after the first refresh from cached contacts.
     */
    public boolean initialized;

    private TextView unreadNumberView;
    private View loadingView;

	/**
	 * Read from the application's stored user info in initView; while it is null, requestContacts
	 * and deleteContact send nothing.
	 */
	private LoginBean currentUser;

	/**
	 * Non-null only while a delete request is outstanding; the reply handler dismisses it and sets
	 * it back to null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Filled by parseContactData from the friends array of the reply and read by cacheContacts and
	 * cacheAllUsers; parseContactData may replace the list object itself, so don't hold on to a
	 * reference to it.
	 */
	private List<LoginBean> friendList = new ArrayList<LoginBean>();
	/**
	 * After parsing, holds one entry per group id, built only from rows whose status is "1", each
	 * carrying its sorted member rows; cacheGroups reads it.
	 */
	private List<GroupEntity> groups = new ArrayList<GroupEntity>();
	/**
	 * 按群id归组并带成员的群列表
	 */
	private List<GroupEntity> groupsWithMembers = new ArrayList<GroupEntity>();

	/**
	 * Builds the headers, loading view and swipe layout, then draws the list from contacts
	 * ImManager already holds; the server is only asked for contacts when the user pulls to
	 * refresh.
	 */
	@Override
    @SuppressLint("InflateParams")
	protected void initView() {
		super.initView();

		View headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.em_contacts_header, null);
		HeaderClickListener headerClickListener = new HeaderClickListener();
		applicationItem = (ContactItemView) headerView.findViewById(R.id.application_item);
		applicationItem.setOnClickListener(headerClickListener);
		headerView.findViewById(R.id.group_item).setOnClickListener(headerClickListener);
		headerView.findViewById(R.id.chat_room_item).setOnClickListener(headerClickListener);
		headerView.findViewById(R.id.robot_item).setOnClickListener(headerClickListener);
		headerView.findViewById(R.id.conference_item).setOnClickListener(headerClickListener);

		View headerViewExchange = LayoutInflater.from(getActivity()).inflate(R.layout.sm_contacts_header, null);
		headerViewExchange.findViewById(R.id.application_item_ll).setOnClickListener(headerClickListener);
		headerViewExchange.findViewById(R.id.group_item_ll).setOnClickListener(headerClickListener);
		unreadNumberView = (TextView) headerViewExchange.findViewById(R.id.unread_msg_number);
		listView.addHeaderView(headerViewExchange);

		loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.em_layout_loading_data, null);
		contentContainer.addView(loadingView);

		// 注册上下文菜单
		registerForContextMenu(listView);
		titleBar.setVisibility(View.GONE);
		// getView() must already return the inflated root here, because the swipe layout is looked
		// up in it rather than in the list.
		swipeRefreshLayout= (SwipeRefreshLayout) getView().findViewById(R.id.swipe_layout);
        setupRefreshLayout();
		//获取当前登录用户信息
		currentUser = (LoginBean) BaseApplication.getInstance().getUserInfo(BaseApplication.getInstance()).getSerializable("APP_USER_KEY");
		// Shows whatever ImManager already holds, so the list can start empty until a
		// pull-to-refresh or a sync callback fills it.
		refresh();
		initialized = true;
	}

	private void setupRefreshLayout() {
		//设置下拉进度的主题颜色
		swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
				R.color.holo_orange_light, R.color.holo_red_light);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestContacts();
			}
		});
	}

	/**
	 * Sends a GET for the current user's friends and groups, keyed by the user's phone number; the
	 * reply reaches messageHandler with request code 769.
	 */
	public void requestContacts() {
		if(currentUser==null){
			return;
		}
		RequestParams params = new RequestParams();
		params.put("owner_username", currentUser.getTelphone());
		Logger.errorTagged(TAG, "contactList");
		ApiClient.request(getActivity(), ApiClient.HttpMethod.GET, "http://203.0.113.10:210/v2/friend/index/", params,
				769,messageHandler,LoginBean.class);
	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment; ApiClient hands each reply over as an ApiResult in msg.obj, and its
	 * requestCode picks the branch.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ApiResult apiResult = (ApiResult) msg.obj;
			if (apiResult != null) {
				switch (apiResult.requestCode) {
					// 好友列表请求
					case 769:
						// Stopped on every reply, success or not, so the pull-to-refresh spinner
						// never stays on after an answer.
						swipeRefreshLayout.setRefreshing(false);
						if("200".equals(apiResult.status)){
							// The caches are written only when parsing succeeds. They are filled
							// in this order (contacts, all users, groups) before refresh reads the
							// contact map and the broadcast tells other screens to reload.
							if(apiResult.message!=null&&parseContactData(apiResult.message)){
								cacheContacts();
								cacheAllUsers();
								cacheGroups();
                                refresh();
								broadcastManager.sendBroadcast(new Intent("action_contact_group_refresh"));
							}
						}else{
							if(!StringUtils.isEmpty(apiResult.message)){
								ToastUtils.show(apiResult.message);
							}
						}
						break;
					// 删除好友请求
					case 772:{
						if("200".equals(apiResult.status)){
							// 删除数据库和内存中的此联系人
							new ContactDao(getActivity()).deleteContact(toBeProcessUser.getUsername());
							ImManager.getInstance().getContactMap().remove(toBeProcessUser.getUsername());
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									contactList.remove(toBeProcessUser);
									contactListLayout.refresh();

								}
							});
						}else{
							if(!StringUtils.isEmpty(apiResult.message)){
								ToastUtils.show(apiResult.message);
							}
						}
						// Dismissed on success and on failure alike, which also lets deleteContact
						// send the next request.
						progressDialog.dismiss();
						progressDialog=null;
						break;
					}
					default:
						break;
				}
			}
		}
	};

	/**
	 * Rebuilds the friend map from friendList, keyed by phone number: ImManager's map is cleared
	 * first, then the new entries are set on the list, saved and put back. An empty friendList
	 * leaves an empty contact map everywhere. Two friends with the same phone number collapse to
	 * one entry, and the later one wins.
	 */
	private void cacheContacts(){
		//清空内存中的好友
		ImManager.getInstance().getContactMap().clear();
		Map<String,EaseUser> contactInfoList=new HashMap<String, EaseUser>();
		if(friendList !=null&&friendList.size()>0){
			for(int i=0;i<friendList.size();i++){
				// The phone number is both the EaseUser username and the map key, so lookups by
				// username elsewhere use it.
				EaseUser user=new EaseUser(friendList.get(i).getTelphone());
				user.setNick(friendList.get(i).getRealname());
				user.setAvatar(friendList.get(i).getImage());
				user.setTelephone(friendList.get(i).getTelphone());
				user.setId(friendList.get(i).getUser_id());
				//设置首字母
				EaseCommonUtils.setUserInitialLetter(user);
				contactInfoList.put(friendList.get(i).getTelphone(), user);
			}
		}
		if(contactInfoList instanceof Hashtable){
			contactInfoList = (Map<String,EaseUser>)((Hashtable<String,EaseUser>) contactInfoList).clone();
		}
		//设置联系人
		setContactsMap(contactInfoList);
		//保存联系人
		ImManager.getInstance().saveContactMap(contactInfoList);
		//更新已获取的联系人；
		ImManager.getInstance().getContactMap().putAll(contactInfoList);
		List<EaseUser> contactList= new ArrayList<EaseUser>(contactInfoList.values());
		ImManager.getInstance().saveContactList(contactList);
	}

	/**
	 * Builds the map of every known user: friends, plus the members of every group, keyed by phone
	 * number or member name. Group members are put after friends. A friend who is also a group
	 * member therefore ends up with the group row's nick and avatar and no id, because setId is
	 * only called for friends.
	 */
	private void cacheAllUsers(){
		Map<String,EaseUser> userlist=new HashMap<String,EaseUser>();
		if(friendList !=null&&friendList.size()>0){
			for(int i=0;i<friendList.size();i++){
			EaseUser user=new EaseUser(friendList.get(i).getTelphone());
			user.setNick(friendList.get(i).getRealname());
			user.setAvatar(friendList.get(i).getImage());
				user.setTelephone(friendList.get(i).getTelphone());
				user.setId(friendList.get(i).getUser_id());
			//设置首字母
			EaseCommonUtils.setUserInitialLetter(user);
				userlist.put(friendList.get(i).getTelphone(), user);
			}
		}
		//群名片
		if(groupsWithMembers!=null&&groupsWithMembers.size()>0){
			for(int i=0;i<groupsWithMembers.size();i++){
				if(groupsWithMembers.get(i).getMembers()!=null){
					for(GroupEntity group:groupsWithMembers.get(i).getMembers()){
						EaseUser user=new EaseUser(group.getMember_name());
						user.setNick(group.getRealname());
						user.setAvatar(group.getImage());
						user.setTelephone(group.getMember_name());
						//设置首字母
						EaseCommonUtils.setUserInitialLetter(user);
						userlist.put(group.getMember_name(), user);
					}
				}
			}
		}

		if(userlist instanceof Hashtable){
			userlist = (Map<String,EaseUser>)((Hashtable<String,EaseUser>) userlist).clone();
		}
		List<EaseUser> list= new ArrayList<EaseUser>(userlist.values());
		ImManager.getInstance().saveAllUserMap(userlist);
		ImManager.getInstance().saveAllUserList(list);
	}

	/**
	 * Turns groups into EaseGroup entries keyed by hx_group_id, stores the map and the list
	 * through ImManager, then marks groups as synced. If several groups share an hx_group_id, only
	 * the last one is kept.
	 */
	private void cacheGroups(){
		Map<String,EaseGroup> groupList=new HashMap<String,EaseGroup>();
		if(null!=groups&&groups.size()>0) {
			for(int i = 0 ; i< groups.size(); i++) {
				EaseGroup easeGroup=new EaseGroup();
				easeGroup.setId(groups.get(i).getId());
				easeGroup.setHx_group_id(groups.get(i).getHx_group_id());
				easeGroup.setName(groups.get(i).getName());
				easeGroup.setDesc(groups.get(i).getDesc());
				easeGroup.setAvatar(groups.get(i).getImage());
				easeGroup.setRealname(groups.get(i).getRealname());
				easeGroup.setOwner_name(groups.get(i).getOwner_name());
				// Member names are joined with "&": members a and b give "a&b&", and deleteCharAt
				// drops the trailing separator to leave "a&b". A group with no members gets an
				// empty string.
				StringBuilder memberstrSb=new StringBuilder();
				if(groups.get(i).getMembers()!=null&&groups.get(i).getMembers().size()>0){
					for(GroupEntity member:groups.get(i).getMembers()){
						memberstrSb.append(member.getMember_name()).append("&");
					}
					memberstrSb.deleteCharAt(memberstrSb.length()-1);
				}else{
					memberstrSb.append("");
				}
				easeGroup.setMemberStr(memberstrSb.toString());
				groupList.put(groups.get(i).getHx_group_id(), easeGroup);
			}
		}
		ImManager.getInstance().saveGroupMap(groupList);
		List<EaseGroup> list=new ArrayList<EaseGroup>(groupList.values());
		ImManager.getInstance().saveGroupList(list);
		ImManager.getInstance().setGroupsSynced(true);
	}

	/** 解析失败返回false，缓存保持不变 */
	private boolean parseContactData(String loginData){
		friendList.clear();
		groups.clear();
		groupsWithMembers.clear();
		try{
			JSONObject json=new JSONObject(loginData);
			if(json.has("friends")){
				JSONArray friends=json.optJSONArray("friends");
				if(friends!=null&&friends.length()>0){
					// The parsed list replaces the field object rather than filling the cleared
					// one.
					friendList= (List<LoginBean>) GsonUtil.parseObject (friends,LoginBean.class);
				}
			}
			if(json.has("groups")){
				JSONArray groupArray=json.optJSONArray("groups");
				if(groupArray!=null&&groupArray.length()>0){
					groups= (List<GroupEntity>) GsonUtil.parseObject (groupArray,GroupEntity.class);
					//群成员withmembers
					groupMembersById();
					//只保留status为1的记录，按群id归组
					if(null!=groups&&groups.size()>0) {
						// 根据群id，将Group分类
						Map<String, List<GroupEntity>> groupsById = new HashMap<String, List<GroupEntity>>();
						for(int i = 0 ;i < groups.size(); i++) {
							// Rows whose status is null or anything other than "1" are dropped
							// before grouping.
							if(null!= groups.get(i).getStatus()&& groups.get(i).getStatus().equals("1")){
								if(groupsById.containsKey(groups.get(i).getId())) {
									groupsById.get(groups.get(i).getId()).add(groups.get(i));
								}else {
									ArrayList<GroupEntity> tList =  new ArrayList<GroupEntity>();
									tList.add(groups.get(i));
									groupsById.put(groups.get(i).getId(), tList);
								}
							}
						}

						groups.clear();
						Iterator<String> it = groupsById.keySet().iterator();
						while(it.hasNext()){
							String key = it.next();
							List<GroupEntity> members = groupsById.get(key);
							// The first kept row of each id stands for the group and carries that
							// id's whole row list as its members. The same GroupEntity objects are
							// shared with groupsWithMembers, so setMembers here can replace the
							// member list of an entry already placed there.
							GroupEntity group =members.get(0);
							group.setMembers(members);
							groups.add(group);
							// 根据role按倒序排列成员列表
							Collections.sort(members, new Comparator() {
								@Override
								public int compare(Object obj1, Object obj2) {
									return compareByRole((GroupEntity) obj1, (GroupEntity) obj2);
								}

								public int compareByRole(GroupEntity group1, GroupEntity group2) {
									// Higher role first: comparing a role "1" row with a role "2"
									// row returns 2 - 1 = 1, so the role "2" row sorts ahead.
									return Integer.valueOf(group2.getRole()) - Integer.valueOf(group1.getRole());
								}
							});
						}
						// 按群id倒序排列
						Collections.sort(groups, new Comparator() {
							@Override
							public int compare(Object obj1, Object obj2) {
								return compareById((GroupEntity) obj1, (GroupEntity) obj2);
							}

							public int compareById(GroupEntity u1, GroupEntity u2) {
								int result;
								try {
									// Sorts by numeric id, descending: comparing id "7" with id
									// "12" gives 12 - 7 = 5, so "12" comes first. An id that does
									// not parse as an integer makes the pair compare equal.
									result = Integer.valueOf(u2.getId()) - Integer.valueOf(u1.getId());
								} catch (Exception e) {
									e.printStackTrace();
									result = 0;
								}
								return result;
							}
						});
					}
				}
			}
			// Also reached when both arrays are absent, so an empty reply still counts as success
			// and the caches get emptied.
			return true;
		}catch(Exception e){
			e.printStackTrace();
			// Any JSON error, Gson failure, or role that is not an integer during sorting lands
			// here, so messageHandler skips every cache write for this reply.
			return false;
		}
	}

	/**
	 * Groups every row of groups by id, with no status filter, into groupsWithMembers. Each id
	 * gets one representative row holding that id's rows sorted by descending role, and the list
	 * is sorted by descending numeric id. Apart from setting members on the representative rows,
	 * groups itself is left unchanged.
	 */
	private void groupMembersById() {
		if(null!=groups&&groups.size()>0) {
			// 根据群id，将Group分类
			Map<String, List<GroupEntity>> groupsById = new HashMap<String, List<GroupEntity>>();
			for(int i = 0 ;i < groups.size(); i++) {
				if(groupsById.containsKey(groups.get(i).getId())) {
					groupsById.get(groups.get(i).getId()).add(groups.get(i));
				}else {
					ArrayList<GroupEntity> tList =  new ArrayList<GroupEntity>();
					tList.add(groups.get(i));
					groupsById.put(groups.get(i).getId(), tList);
				}
			}
			groupsWithMembers.clear();
			Iterator<String> it = groupsById.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				List<GroupEntity> members = groupsById.get(key);
				GroupEntity group =members.get(0);
				group.setMembers(members);
				groupsWithMembers.add(group);
				// 根据role按倒序排列成员列表
				Collections.sort(members, new Comparator() {
					@Override
					public int compare(Object obj1, Object obj2) {
						return compareByRole((GroupEntity) obj1, (GroupEntity) obj2);
					}

					public int compareByRole(GroupEntity user1, GroupEntity user2) {
						return Integer.valueOf(user2.getRole()) - Integer.valueOf(user1.getRole());
					}
				});
			}
			// 按群id倒序排列
			Collections.sort(groupsWithMembers, new Comparator() {
				@Override
				public int compare(Object obj1, Object obj2) {
					return compareById((GroupEntity) obj1, (GroupEntity) obj2);
				}

				public int compareById(GroupEntity u1, GroupEntity u2) {
					int result;
					try {
						result = Integer.valueOf(u2.getId()) - Integer.valueOf(u1.getId());
					} catch (Exception e) {
						e.printStackTrace();
						result = 0;
					}
					return result;
				}
			});
		}

	}

	/**
	 * 删除联系人
	 */
	private void deleteContact() {
		if(null==currentUser||(progressDialog!=null&&progressDialog.isShowing())){
			return;
		}
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.deleting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestParams params = new RequestParams();
		params.put("owner_username", currentUser.getTelphone());
		// The friend is sent by phone number, while the reply handler removes the entry by
		// username; both come from the same EaseUser.
		params.put("friend_username", toBeProcessUser.getTelephone());
		ApiClient.request(getActivity(), ApiClient.HttpMethod.POST,"http://203.0.113.10:210/v2/friend/delete/",params,772,messageHandler,null);
	}

	/**
	 * Redraws the list from ImManager's contact map, then updates the header's unread badge from
	 * the chat database.
	 */
	@Override
    public void refresh() {
		Map<String, EaseUser> contacts = ImManager.getInstance().getContactMap();
		// A Hashtable is cloned so the list gets a snapshot rather than the live map; Hashtable's
		// clone is shallow, so the EaseUser objects are still shared.
		if(contacts instanceof Hashtable){
			contacts = (Map<String,EaseUser>)((Hashtable<String,EaseUser>) contacts).clone();
		}
		setContactsMap(contacts);
		super.refresh();

		if (inviteDao==null) {
			inviteDao = new ChatDatabase(getActivity());
		}

		if (unreadNumberView!=null) {
			// INVISIBLE rather than GONE keeps the badge's space in the header layout.
			if (inviteDao.getUnreadCount()>0) {
				unreadNumberView.setVisibility(View.VISIBLE);
			}else{
				unreadNumberView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Registers three sync listeners with ImManager; onDestroy must remove each of them, or
	 * callbacks would keep reaching a destroyed fragment.
	 */
	@Override
    protected void setUpView() {
		titleBar.setRightImageResource(R.drawable.em_add);
		titleBar.setRightLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetUtils.hasDataConnection(getActivity())) {
					return;
				}
			}
		});
		Map<String, EaseUser> contacts = ImManager.getInstance().getContactMap();
		if(contacts instanceof Hashtable){
			contacts = (Map<String,EaseUser>)((Hashtable<String,EaseUser>) contacts).clone();
		}
		setContactsMap(contacts);
		super.setUpView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// getItemAtPosition counts the header rows, which yield null and are ignored here.
				EaseUser user = (EaseUser)listView.getItemAtPosition(position);
				if (user != null) {
					// 进入聊天页面
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					// The chat is keyed by phone number when there is one, else by username; the
					// title falls back from nick to phone number.
					intent.putExtra("userId", StringUtils.isEmpty(user.getTelephone())?user.getUsername():user.getTelephone());
					intent.putExtra("realName", StringUtils.isEmpty(user.getNick())?user.getTelephone():user.getNick());
					startActivity(intent);
				}
			}
		});

		titleBar.getRightLayout().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(getActivity(), AddFriendActivity.class));
					}
				});

		// 注册联系人变动监听
		contactListener = new ContactSyncListener();
		ImManager.getInstance().addContactSyncListener(contactListener);
		// 群变动监听
		groupListener=new GroupRefreshListener();
		ImManager.getInstance().addGroupSyncListener(groupListener);
		// 内存中好友数据变化监听
		contactInfoListener=new ContactInfoSyncListener();
		ImManager.getInstance().addSyncContactInfoListener(contactInfoListener);
		// When neither flag is set, loadingView stays as inflated until one of the sync listeners
		// hides it.
		if(ImManager.getInstance().isContactsSyncedWithServer()){
			loadingView.setVisibility(View.GONE);
		}else if(ImManager.getInstance().isSyncingContactsWithServer()){
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(contactListener != null) {
			ImManager.getInstance().removeContactSyncListener(contactListener);
			contactListener = null;
		}
		if(groupListener!=null){
			ImManager.getInstance().removeGroupSyncListener(groupListener);
		}
		if(contactInfoListener!=null){
			ImManager.getInstance().removeSyncContactInfoListener(contactInfoListener);
		}
	}

	/**
	 * Routes clicks from both inflated headers by view id; application_item and
	 * application_item_ll open the same NewFriendsActivity, and group_item has no case and falls
	 * to default.
	 */
	protected class HeaderClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.application_item:
					// 进入申请与通知页面
					startActivity(new Intent(getActivity(), NewFriendsActivity.class));
					break;
					case R.id.chat_room_item:
						// 进入公开聊天室列表
						startActivity(new Intent(getActivity(), PublicChatRoomsActivity.class));
						break;
				case R.id.robot_item:
					startActivity(new Intent(getActivity(), RobotsActivity.class));
					break;
				case R.id.conference_item:
					// 视频会议（创建）
					startActivity(new Intent(getActivity(), ConferenceActivity.class).putExtra("is_creator",true));
					break;

				case R.id.application_item_ll:
					startActivity(new Intent(getActivity(), NewFriendsActivity.class));
					break;
				case R.id.group_item_ll:
					startActivity(new Intent(getActivity(), MyGroupsActivity.class));
					break;

				default:
					break;
			}
		}

	}

	/**
	 * Remembers the long-pressed contact in toBeProcessUser and toBeProcessUsername for the delete
	 * action, before the menu is inflated.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		EaseUser user = (EaseUser) listView.getItemAtPosition(position);
		if (user == null) return; // 表头行没有联系人
		toBeProcessUser = user;
		toBeProcessUsername = toBeProcessUser.getUsername();
		getActivity().getMenuInflater().inflate(R.menu.em_context_contact_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_contact) {
			try {
				deleteContact();
				// 从本地数据库删除此用户的记录
				new ChatDatabase(getActivity()).deleteMessage(toBeProcessUser.getUsername());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called by ImManager when a contact sync finishes. The UI work is posted with runOnUiThread;
	 * it hides the loading view on either result, and redraws the list only on success.
	 */
	class ContactSyncListener implements ImManager.SyncCallback{
		@Override
		public void onSyncComplete(final boolean success) {
			EMLog.d(TAG, "on contact list sync success:" + success);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(success){
								loadingView.setVisibility(View.GONE);
								refresh();
							}else{
								Toast.makeText(getActivity(), getResources().getString(R.string.get_failed_please_check), Toast.LENGTH_LONG).show();
								loadingView.setVisibility(View.GONE);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Redraws the list after any group sync, whatever its result.
	 */
	class GroupRefreshListener implements ImManager.SyncCallback{
		@Override
		public void onSyncComplete(boolean success) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	/**
	 * Hides the loading view on every result and redraws the list only on success.
	 */
	class ContactInfoSyncListener implements ImManager.SyncCallback{
		@Override
		public void onSyncComplete(final boolean success) {
			EMLog.d(TAG, "on contactinfo list sync success:" + success);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadingView.setVisibility(View.GONE);
					if(success){
						refresh();
					}
				}
			});
		}
	}
}
