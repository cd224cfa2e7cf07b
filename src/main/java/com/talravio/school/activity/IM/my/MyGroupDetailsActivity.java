/*
 * Shows one chat group's details and lets the current user leave it or, when the user's telephone
 * equals the group's owner name, add members, remove members and dissolve the group. The members
 * come from ImManager's group list, found by matching groupId against each entry's Hx_group_id.
 * Each EaseGroup row is one member, but it also carries the group's id, name, description and
 * owner, so row 0 stands for the group in headers and requests. The header, the member grid and
 * the composite avatar are all built from that members list. Requests go to FriendApi with this
 * activity, and onMessageResult handles the outcome by numeric flag: it updates ImManager's group,
 * the grid and the stored member string.
 */
package com.talravio.school.activity.IM.my;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.AvatarUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.ui.ChatActivity;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.api.FriendApi;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.callback.ActionCallback;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.utils.UiHelper;
import com.talravio.school.view.RoundImageView;
import com.talravio.school.view.groupimageview2.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 详情页
 */
public class MyGroupDetailsActivity extends BaseActivity {

    /**
     * Receives a composite image built from the members' avatars in loadAvatars.
     */
    @ViewInject(id = R.id.group_detail_avatar)
    private CircleImageView        groupAvatar;

    @ViewInject(id = R.id.group_detail_name)
    private TextView nameText;

    @ViewInject(id = R.id.group_detail_desc)
    private TextView descText;

    @ViewInject(id = R.id.group_detail_member_num)
    private  TextView memberNumText;

    @ViewInject(id = R.id.group_detail_gv)
    private GridView memberGrid;

    /**
     * updateGroupInfo shows this to non-owners only; the add and delete buttons are shown to the
     * owner only.
     */
    @ViewInject(id = R.id.group_detail_exit, click = true)
    private TextView exitButton;

    @ViewInject(id = R.id.group_detail_add, click = true)
    private TextView addButton;

    @ViewInject(id = R.id.group_detail_delete, click = true)
    private TextView deleteButton;

    /**
     * Fills the grid from members; it is handed the updated list through setItems after a
     * successful add or remove.
     */
    private BaseItemAdapter<EaseGroup> memberAdapter;
    /**
     * One row per member. Row 0 supplies the group id, name, description and owner for every
     * request and for the header. After loadGroupMembers it is never null.
     */
    private List<EaseGroup> members = new ArrayList<>();
    /**
     * Phone numbers returned by the contact picker, kept so the success branch for an add can
     * build rows for them.
     */
    private String[] newMembers;
    /**
     * Read from the "groupId" extra, compared with Hx_group_id, and used as the key into
     * getGroupMap.
     */
    private String groupId;
    /**
     * Position chosen for removal. It stays -1 until a removal is confirmed, and the removal
     * success branch does nothing while it is -1 or beyond the member count.
     */
    private int selectedIndex=-1; //被选中的下标
    /**
     * Read from userInfo under "APP_USER_KEY". Its telephone is sent with every request and
     * compared with the owner name.
     */
    private LoginBean currentUser;

    @Override
    public void initLayout() {
        setContentView(R.layout.sm_activity_group_details);
    }

    @Override
    public void initData() {
        currentUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        groupId = getIntent().getStringExtra("groupId");
        loadGroupMembers();
        // If no cached group matches groupId, or the group has no rows, members is empty, so the
        // screen closes with a not-found toast instead of showing an empty group.
        if(members==null||members.size()==0)
        {
            ToastUtils.show(getString(R.string.gorup_not_found));
            finish();
        }

    }

    /**
     * 加载群成员
     */
    private void loadGroupMembers() {

        List<EaseGroup> groups=ImManager.getInstance().getGroups(false);
        if(groupId!=null&&groups!=null&&groups.size()>0)
        {
            // Every group is checked with no break, so if two entries share the id, the last one
            // wins.
            for(int i=0;i<groups.size();i++)
            {
                if(groups.get(i).getHx_group_id().equals(groupId))
                {
                    members=groups.get(i).getMembers();
                }
            }
        }
        // Keeps members non-null, so the size checks in initData and the request methods need no
        // null branch.
        if(members==null)
        {
            members=new ArrayList<>();
        }

    }

    @Override
    public void initWidget() {
        initStatusBar();
        setupViews();
        bindClickListeners();
    }

    /**
     * 退出群聊
     */
    private void exitGroup() {
        // The guard skips the request on an empty list, so get(0), which supplies the group id,
        // cannot fail.
        if(members!=null&&members.size()>0)
        {
            showLoading("正在退出群聊...");
            FriendApi.exitGroup(this,currentUser.getTelphone(),members.get(0).getId());
        }
    }

    /**
     * 群聊添加成员
     */
    private void addMembers(String[] newmembers)
    {
        // Only the array is checked here. The group id still comes from members.get(0), so members
        // must be non-empty; initData ensures this by closing the screen otherwise.
        if(newmembers!=null&&newmembers.length>0)
        {
            showLoading(getString(R.string.progress_add_member));
            FriendApi.saveGroupMembers(this,currentUser.getTelphone(),newmembers,members.get(0).getId());
        }
    }

    /**
     * 删除群聊成员
     */
    private void removeMember(int index)
    {
        // index must be a valid position in members. The long-press handler passes the grid
        // position, and the request sends that row's member name and id.
        if(members!=null&&members.size()>0)
        {
            showLoading(getString(R.string.progress_delete_member));
            FriendApi.deleteGroupMember(this,currentUser.getTelphone(),members.get(index).getMember_name(),members.get(index).getId());
        }
    }

    /**
     * 解散群聊
     */
    private void dissolveGroup() {
        if(members!=null&&members.size()>0)
        {
            showLoading(getString(R.string.progress_delete_group));
            FriendApi.deleteGroup(this,currentUser.getTelphone(),members.get(0).getId());
        }
    }

    private void initStatusBar() {
         TitleBarHelper.createEmptyTitle(this);
    }

    private void bindClickListeners() {
        exitButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    private void setupViews() {
        setupGridColumns();
        setupAdapter();
        updateGroupInfo();
    }

    /**
     * 更新头像名称等信息
     */
    private void updateGroupInfo() {
        if(currentUser!=null&&members!=null&&members.size()>0)
        {
            nameText.setText(members.get(0).getName());
            descText.setText(members.get(0).getDesc());
            // The count is just the row count; for example, 12 rows show as "12人".
            memberNumText.setText(members.size()+"人");
            // The owner is the user whose telephone equals row 0's owner name. Owners get add and
            // dissolve; everyone else gets only leave.
            if(currentUser.getTelphone().equals(members.get(0).getOwner_name()))
            {
                exitButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }else{
                exitButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
            loadAvatars();
        }
    }

    private void loadAvatars(){
        List<String> memberAvatars = new ArrayList<>();
        for(int i=0;i<members.size();i++)
        {
            // Members whose avatar is null are skipped, so the composite can have fewer tiles than
            // the group has members.
            if(members.get(i).getAvatar()!=null)
            {
                // For the logged-in IM user, the avatar comes from EaseUserUtils instead of the
                // group row, so a recently changed own avatar appears here.
                if(members.get(i).getMember_name()!=null&&members.get(i).getMember_name().equals(EMClient.getInstance().getCurrentUser()))
                {
                    //重新从缓存中获取自己的头像
                    memberAvatars.add(EaseUserUtils.getUserInfo(members.get(i).getMember_name()).getAvatar());
                }else{
                    memberAvatars.add(members.get(i).getAvatar());
                }
            }
        }
        AvatarUtils.showGroupAvatarAsyc(activity,memberAvatars,groupAvatar);
    }


    private void setupGridColumns() {
        int screenW = ScreenUtils.getScreenWidth(context);
        int itemSide = ScreenUtils.dpToPx(context, 80.0F);
        // Integer division gives the number of whole 80dp cells that fit. For example, a 1080px
        // screen at density 3 has 240px cells, so 1080 / 240 = 4 columns.
        int columns = screenW / itemSide;
        memberGrid.setNumColumns(columns);
    }

    private void setupAdapter() {
        memberAdapter = new BaseItemAdapter<EaseGroup>(this, members, R.layout.new_group_list_item) {
            @Override
            public void convert(ViewHolder holder, final int position, EaseGroup item) {
                EaseImageView ib_avatar = holder.findView(R.id.new_group_head_iv);
                RoundImageView iv_add    = holder.findView(R.id.new_group_add_icon_iv);
                ImageView iv_delete = holder.findView(R.id.new_group_delete_iv);
                TextView tv_name = holder.findView(R.id.new_group_name_tv);
                //头像设置成圆形
                ib_avatar.setShapeType(1);
                // The shared item layout also holds a delete mark and an add icon. This grid shows
                // only members, so both are hidden in every cell.
                iv_delete.setVisibility(View.GONE);
                tv_name.setVisibility(View.VISIBLE);
                // Falls back to member_name when realname is empty.
                tv_name.setText(!StringUtils.isEmpty(item.getRealname())?item.getRealname():item.getMember_name());
                ib_avatar.setVisibility(View.VISIBLE);
                iv_add.setVisibility(View.GONE);
                ImageLoader2.display(item.getAvatar(),ib_avatar,R.drawable.ease_default_avatar,R.drawable.ease_default_avatar);
                ib_avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is read from the adapter at click time, so the profile shown
                        // follows the adapter's current list at that position.
                        Intent intent = new Intent(context, FriendInfoActivity.class);
                        intent.putExtra("username",memberAdapter.getItem(position).getMember_name());
                        startActivity(intent);
                    }
                });
                ib_avatar.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Only the owner can remove members, and only rows whose role is not "1".
                        // In every other case false is returned, so the long press is not
                        // consumed.
                        if(currentUser.getTelphone().equals(members.get(0).getOwner_name()))
                        {
                           if(!members.get(position) .getRole().equals("1"))
                            {
                                UiHelper.DialogHelper.createDeleteMemberDialog(context, new ActionCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // The position is stored before the request so that, on
                                        // success, the same row can be removed from the cached
                                        // group.
                                        selectedIndex=position;
                                        removeMember(position);
                                    }
                                });
                                // Consumed, so no click opens the profile over the dialog.
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        };
        memberGrid.setAdapter(memberAdapter);
    }


    @Override
    public void widgetClick(View v) {
        Intent intent = null;
        switch (v.getId()){
            case R.id.group_detail_exit:// 退出群聊
                UiHelper.DialogHelper.createExitGroupDialog(context, new ActionCallback() {
                    @Override
                    public void onConfirm() {
                        exitGroup();
                    }
                });
                break;
            case R.id.group_detail_add://添加

                // Request code 0 is what onActivityResult turns into addMembers. Passing groupId
                // lets the picker grey out the current members and leave them out of its result.
                intent=new Intent(context,MyGroupPickContactsActivity.class).putExtra("groupId", groupId);
                startActivityForResult(intent,0);
                break;
            case R.id.group_detail_delete: // 解散群组
                UiHelper.DialogHelper.createDeleteGroupDialog(context, new ActionCallback() {
                    @Override
                    public void onConfirm() {
                        dissolveGroup();
                    }
                });
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on. Codes 1 and 2 run leave or dissolve directly, with
        // no confirmation dialog. Within this class, only the picker is started, with code 0.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 0:
                 // The picker returns only newly ticked numbers that are not already members. They
                 // are kept so the add success branch can find them.
                 newMembers = data.getStringArrayExtra("newmembers");
                 addMembers(newMembers);
                    break;
                case 1:// 退出群聊
                    exitGroup();
                    break;
                case 2:// 解散群聊
                    dissolveGroup();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    protected void onMessageResult(final String code, int flag, final String msg, Object data) {
        // The loading indicator is hidden first for every flag, including flags that are not
        // handled.
        hideLoading();
        switch (flag)
        {
            // On success the group is removed from ImManager, the list is reloaded, the caller
            // gets RESULT_OK, and any open ChatActivity instance is also closed. On failure, a
            // non-empty server message is shown as a toast and the screen stays open.
            case 775:
                if("200".equals(code))
                {
                    //移除该群组并刷新群组列表
                    ImManager.getInstance().removeGroup(groupId);
                    ImManager.getInstance().getGroups(true);
                    setResult(RESULT_OK);
                    finish();
                    if(ChatActivity.instance != null){
                        ChatActivity.instance.finish();
                    }
                }else{
                    if(!StringUtils.isEmpty(msg))
                    {
                        ToastUtils.show(msg);
                    }

                }
                break;
            // Same success and failure handling as the branch above.
            case 784:
                if("200".equals(code))
                {
                    ImManager.getInstance().removeGroup(groupId);
                    ImManager.getInstance().getGroups(true);
                    setResult(RESULT_OK);
                    finish();
                    if(ChatActivity.instance != null){
                        ChatActivity.instance.finish();
                    }

                }else{
                    if(!StringUtils.isEmpty(msg))
                    {
                        ToastUtils.show(msg);
                    }
                }
                break;
            // Rows are built only for picked numbers found as keys in the contact map, so a picked
            // number that is not a contact gets no row. The nested loop compares every pick with
            // every contact; for example, 3 picks over 200 contacts is 600 comparisons.
            case 776:
                if("200".equals(code))
                {

                    // Any exception while rebuilding is printed and swallowed. updateGroupInfo and
                    // saveMemberString still run afterwards with whatever members holds.
                    try {
                        if(newMembers!=null&&newMembers.length>0&&members!=null&&members.size()>0)
                        {
                            List<EaseGroup> addedMembers = new ArrayList<>();
                            Map<String, EaseUser> contactMaps=ImManager.getInstance().getContactMap();
                            if(contactMaps!=null&&contactMaps.size()>0)
                            {
                                for(int i=0;i<newMembers.length;i++)
                                {
                                    for(String username:contactMaps.keySet())
                                    {
                                        if(username.equals(newMembers[i]))
                                        {
                                            EaseUser easeUser=contactMaps.get(username);
                                            EaseGroup member = new EaseGroup();
                                            member.setId(members.get(0).getId());
                                            // The display name falls back to the phone number when
                                            // the nick is empty. New rows get role "0" and copy
                                            // the group fields, id included, from row 0.
                                            member.setRealname(!StringUtils.isEmpty(easeUser.getNick())?easeUser.getNick():easeUser.getTelephone());
                                            member.setMember_name(easeUser.getTelephone());
                                            member.setAvatar(easeUser.getAvatar());
                                            member.setRole("0");
                                            member.setHx_group_id(members.get(0).getHx_group_id());
                                            member.setName(members.get(0).getName());
                                            member.setDesc(members.get(0).getDesc());
                                            member.setOwner_name(members.get(0).getOwner_name());
                                            addedMembers.add(member);
                                        }
                                    }
                                }
                            }

                            // The new rows are appended to the cached group's member list, and
                            // then both members and the adapter switch to that list.
                            List<EaseGroup> groups=ImManager.getInstance().getGroups(false);
                            if(groups!=null&&groups.size()>0)
                            {
                                for(int i=0;i<groups.size();i++)
                                {
                                    if(groupId.equals(groups.get(i).getHx_group_id()))
                                    {
                                        groups.get(i).getMembers().addAll(addedMembers);
                                        members=groups.get(i).getMembers();
                                        memberAdapter.setItems(members);
                                    }
                                }
                            }


                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    updateGroupInfo();
                    saveMemberString();
                }else{
                    if(!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }
                break;
            case 777:
                if("200".equals(code))
                {

                  List<EaseGroup> groups=ImManager.getInstance().getGroups(false);
                    if(groups!=null&&groups.size()>0)
                    {
                        for(int i=0;i<groups.size();i++)
                        {
                            // selectedIndex indexes the cached group's list, which lines up with
                            // the grid position. The bounds check skips the removal when the index
                            // is -1 or no longer in range.
                            if(groupId.equals(groups.get(i).getHx_group_id())&&selectedIndex!=-1&&selectedIndex<groups.get(i).getMembers().size())
                            {
                               groups.get(i).getMembers().remove(selectedIndex);
                                members=groups.get(i).getMembers();
                                memberAdapter.setItems(members);
                            }
                       }
                   }
                    // Redraws the header, count and composite avatar from the updated list, then
                    // rebuilds the stored member string.
                    updateGroupInfo();
                    saveMemberString();

                }else{
                    if(!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Joins the member names with "&"; for example, members a, b and c give "a&b&c". The result is
     * stored on the group found by groupId in getGroupMap, which is then saved and the list
     * reloaded. The final deleteCharAt drops the trailing separator. If groupId is not in the map,
     * nothing is saved.
     */
    private void saveMemberString() {
        Map<String, EaseGroup> groups=ImManager.getInstance().getGroupMap(false);
        EaseGroup group=groups.get(groupId);
        if(group!=null)
        {
            StringBuilder sb = new StringBuilder();
            if (members != null) {
                for (EaseGroup member : members) {
                    sb.append(member.getMember_name()).append("&");
                }
                sb.deleteCharAt(sb.length() - 1);
            }
            else {
                sb.append("");
            }
            group.setMemberStr(sb.toString());
            ImManager.getInstance().saveGroup(group);
            ImManager.getInstance().getGroups(true);
        }

    }


}
