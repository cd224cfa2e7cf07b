/*
 * Builds a form for creating a group chat from a passed-in array of phone numbers, shows the
 * matching contacts in a grid that ends with an "add member" cell, and submits the group to the
 * server. initData reads the logged-in user and the phone array, and loadMembers turns those
 * phones into the shared contacts list that the grid adapter displays. Adding members goes through
 * MyGroupPickContactsActivity with request code 1 and rebuilds contacts from the returned phones,
 * while delete clicks shrink both newMembers and contacts. Saving calls FriendApi.saveGroup, and
 * onMessageResult caches the returned group in ImManager before closing.
 */
package com.talravio.school.activity.IM.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseImageView;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.GroupEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.FriendApi;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.RoundImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyNewGroupActivity extends BaseActivity {

    @ViewInject(id = R.id.edit_group_name)
    private EditText groupNameEdit;

    @ViewInject(id = R.id.edit_group_introduction)
    private EditText introEdit;

    @ViewInject(id = R.id.new_group_member_num)
    private TextView memberNumText;

    @ViewInject(id = R.id.new_group_gv)
    private GridView memberGridView;

    @ViewInject(id = R.id.new_group_save_tv, click = true)
    private TextView saveTextView;

    private CheckBox publicCheckBox;

    /**
     * Only read by findViews, which attaches no listener to it.
     */
    private CheckBox memberInviterCheckBox;
    private TextView descTextView;

    /**
     * Null blocks both loading requests in save and submitting; it is read from userInfo under
     * "APP_USER_KEY".
     */
    private LoginBean loginUser;
    /**
     * Phone numbers of the chosen members; this array drives the member count text and is what the
     * picker receives and returns.
     */
    private String[] newMembers;
    /**
     * Holds every contact from ImManager except the four special item usernames, not just the
     * chosen ones.
     */
    private ArrayList<EaseUser> selectedMembers;
    private BaseItemAdapter<EaseUser> memberAdapter;

    /**
     * Grid data: matched members followed by one empty EaseUser; the adapter keeps this same
     * instance, so it is cleared and refilled in place, never reassigned.
     */
    private List<EaseUser> contacts = new ArrayList<EaseUser>();

    @Override
    public void initLayout() {
        setContentView(R.layout.sm_activity_new_group);
    }

    @Override
    public void initData() {
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        newMembers = getIntent().getStringArrayExtra("newmembers");
        loadMembers();
    }

    /**
     * Rebuilds contacts from newMembers and the IM contact map, so it must run after newMembers is
     * set.
     */
    private void loadMembers() {
        contacts.clear();
        selectedMembers = new ArrayList<EaseUser>();
        for (EaseUser user : ImManager.getInstance().getContactMap().values()) {
            // Skips contact-map entries whose username is one of the four fixed item names.
            if (!user.getUsername().equals("item_new_friends") & !user.getUsername()
                    .equals("item_groups")
                    & !user.getUsername().equals("item_chatroom") & !user.getUsername()
                    .equals("item_robots"))
                selectedMembers.add(user);
        }
        // Nested match: a contact is added once per phone equal to its telephone, in contact-map
        // order, and phones with no matching contact add nothing; e.g. phones {"A","B"} with
        // contacts A, B, C gives [A, B] plus the trailing cell.
        if (selectedMembers != null && selectedMembers.size() > 0) {
            for (int j = 0; j < selectedMembers.size(); j++) {
                for (String phone : newMembers) {
                    if (selectedMembers.get(j).getTelephone().equals(phone)) {
                        contacts.add(selectedMembers.get(j));
                    }
                }
            }
        }
        // trailing empty item is the "add member" cell
        contacts.add(new EaseUser(""));
    }

    @Override
    public void initWidget() {
        initTitleBar();
        findViews();
        bindListeners();
    }

    private void bindListeners() {
        saveTextView.setOnClickListener(this);
    }

    private void initTitleBar() {
        TitleBarHelper.createNewGroupTitle(this);
    }

    private void findViews() {
        publicCheckBox = (CheckBox) findViewById(R.id.cb_public);
        memberInviterCheckBox = (CheckBox) findViewById(R.id.cb_member_inviter);
        descTextView = (TextView) findViewById(R.id.second_desc);
        publicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    descTextView.setText(R.string.join_need_owner_approval);
                } else {
                    descTextView.setText(R.string.Open_group_members_invited);
                }

            }
        });

        // The count comes from newMembers.length, so newMembers must already be loaded when the
        // widgets are built.
        memberNumText.setText(newMembers.length + getString(R.string.public_people_unit));
        setupGridColumns();
        setupAdapter();
    }

    private void setupGridColumns() {
        // Integer division sets how many 80dp cells fit; e.g. a 1080px screen at density 3 gives
        // 1080 / 240 = 4 columns.
        int columns = ScreenUtils.getScreenWidth(context) / ScreenUtils.dpToPx(context, 80.0F);
        memberGridView.setNumColumns(columns);
    }

    private void setupAdapter() {
        memberAdapter = new BaseItemAdapter<EaseUser>(this, contacts, R.layout.new_group_list_item) {

            @Override
            public void convert(ViewHolder holder, final int position, EaseUser item) {
                EaseImageView headImageView = holder.findView(R.id.new_group_head_iv);
                RoundImageView roundImageView = holder.findView(R.id.new_group_add_icon_iv);
                ImageView deleImageView = holder.findView(R.id.new_group_delete_iv);
                TextView nameTextView = holder.findView(R.id.new_group_name_tv);

                deleImageView.setVisibility(View.GONE);
                headImageView.setShapeType(1);

                // The last position is always the trailing empty entry added by loadMembers, so it
                // shows the add icon instead of a member.
                if (position == contacts.size() - 1) {
                    nameTextView.setVisibility(View.GONE);
                    headImageView.setVisibility(View.GONE);
                    roundImageView.setVisibility(View.VISIBLE);
                    roundImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The trailing entry keeps contacts non-empty, so this check passes
                            // whenever the cell is shown.
                            if (contacts != null && contacts.size() > 0) {
                                Intent intent = new Intent(context, MyGroupPickContactsActivity.class);
                                intent.putExtra("newmembers", newMembers);
                                // Request code 1 is the case onActivityResult handles to reload
                                // members.
                                startActivityForResult(intent, 1);
                            }
                        }
                    });
                } else {
                    nameTextView.setVisibility(View.VISIBLE);
                    nameTextView.setText(!StringUtils.isEmpty(item.getNick())?item.getNick():item.getTelephone());
                    headImageView.setVisibility(View.VISIBLE);
                    roundImageView.setVisibility(View.GONE);
                    ImageLoader2.display(item.getAvatar(), headImageView, R.drawable.ease_default_avatar,
                            R.drawable.ease_default_avatar);
                    deleImageView.setVisibility(View.VISIBLE);
                    deleImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Arrays.asList is fixed-size, so a copy is made to allow removal;
                            // e.g. {"A","B","C"} with B deleted becomes {"A","C"}.
                            List<String> list = Arrays.asList(newMembers);
                            List<String> result = new ArrayList<String>(list);
                            for (int i = 0; i < newMembers.length; i++) {
                                if (contacts.get(position).getTelephone().equals(newMembers[i])) {
                                    result.remove(i);
                                    newMembers = result.toArray(new String[result.size()]);
                                }
                            }
                            memberNumText.setText(newMembers.length + getString(R.string.public_people_unit));
                            // Removed only after the loop, because the loop reads
                            // contacts.get(position) on each pass.
                            contacts.remove(position);
                            memberAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        memberGridView.setAdapter(memberAdapter);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.new_group_save_tv:
                String newGroupName = groupNameEdit.getText().toString();
                if (StringUtils.isEmpty(newGroupName)) {
                    ToastUtils.show(getString(R.string.new_group_toast_name));
                    return;
                }

                String newGroupIntro = introEdit.getText().toString();
                if (StringUtils.isEmpty(newGroupIntro)) {
                    ToastUtils.show(getString(R.string.new_group_toast_desc));
                    return;
                }

                if (loginUser == null || contacts == null) {
                    return;
                }
                // A size of 1 means only the add cell remains, so there are no members to save.
                if (contacts.size() == 1) {
                    ToastUtils.show(getString(R.string.new_group_toast_add_member));
                    return;
                }
                showLoading(getString(R.string.progress_newing_group));
                // Not cancelable so the request cannot be dismissed; onKeyDown also swallows Back
                // while this dialog shows.
                loadingDialog.setCancelable(false);
                // The whole contacts list is passed, trailing add-cell entry included; the
                // response is handled in onMessageResult.
                FriendApi.saveGroup(this, newGroupName, loginUser.getId(), loginUser.getTelphone(), newGroupIntro,
                        contacts);
                break;
        }
    }

    /**
     * Shows an alert on an empty name, otherwise opens the picker with request code 0, which
     * onActivityResult ignores via its default branch.
     */
    public void save() {
        String name = groupNameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            new EaseAlertDialog(this, R.string.Group_name_cannot_be_empty).show();
        } else {
            // select from contact list
            startActivityForResult(new Intent(this, MyGroupPickContactsActivity.class)
                    .putExtra("groupName", name), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picker results leave the current members untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The returned array replaces newMembers before loadMembers, since loadMembers
                    // matches against it.
                    newMembers = data.getStringArrayExtra("newmembers");
                    loadMembers();
                    memberNumText.setText(newMembers.length + getString(R.string.public_people_unit));
                    memberAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onMessageResult(String statusCode, int flag, String message, Object obj) {
        // Hides the loading dialog for every flag before dispatching.
        hideLoading();
        switch (flag) {
            case 774:
                // Any non-"200" status keeps the screen open and shows the server message if there
                // is one.
                if ("200".equals(statusCode)) {
                    ToastUtils.show(getString(R.string.new_group_toast_succeed));
                    if (obj != null) {
                        List<GroupEntity> list = (List<GroupEntity>) obj;
                        // Cached before finish so the group list sees the new group when it is
                        // next shown.
                        cacheGroup(list);
                    }
                    finish();
                } else if (!StringUtils.isEmpty(message)) {
                    ToastUtils.show(message);
                }
                break;
        }
    }

    /**
     * The group's fields come from the entity with role "1" (the last such entity if several
     * match), while every entity's member name is joined with "&"; e.g. names "a","b" give "a&b".
     */
    private void cacheGroup(List<GroupEntity> list) {
        if (list != null && list.size() > 0) {
            EaseGroup group = new EaseGroup();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                GroupEntity entity = list.get(i);
                if (entity.getRole().equals("1")) {
                    group.setId(entity.getId());
                    group.setHx_group_id(entity.getHx_group_id());
                    group.setName(entity.getName());
                    group.setDesc(entity.getDesc());
                    group.setOwner_name(entity.getOwner_name());
                    group.setRealname(entity.getRealname());
                    group.setRole(entity.getRole());
                    group.setAvatar(entity.getImage());
                }
                sb.append(entity.getMember_name()).append("&");
            }
            if (sb != null && sb.toString().length() > 0) {
                // Drops the final "&" appended after the last name.
                sb.deleteCharAt(sb.length() - 1);
            }
            group.setMemberStr(sb.toString() != null ? sb.toString() : "");
            ImManager.getInstance().saveGroup(group);
            // Marks the cached group list as changed after the save.
            ImManager.getInstance().setGroupListChanged(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed only while the loading dialog is visible; otherwise default handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
