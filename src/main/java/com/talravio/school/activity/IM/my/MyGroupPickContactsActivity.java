/*
 * Lists the user's contacts with checkboxes and produces the telephone numbers that were newly
 * ticked. With a groupId extra, the member names of that cached group go into existingMembers.
 * Their boxes are forced on and drawn grey, and getSelectedPhones leaves them out, so only numbers
 * not already in the group are counted and returned. A "newmembers" extra pre-ticks matching
 * contacts. On confirm, save either returns the numbers to the caller with RESULT_OK, or, for a
 * new group, starts MyNewGroupActivity with them.
 */
package com.talravio.school.activity.IM.my;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.adapter.EaseContactAdapter;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.widget.EaseSidebar;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.utils.TitleBarHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择联系人
 */
public class MyGroupPickContactsActivity extends BaseActivity {

    @ViewInject(id = R.id.list)
    private ListView listView;

    @ViewInject(id = R.id.group_pick_num)
    private TextView countText;

    @ViewInject(id = R.id.group_pick_sure,click = true)
    private TextView sureButton;

    /**
     * Sorted list backing the adapter. Index i here is also index i in adapter.checked.
     */
    private ArrayList<EaseUser> contacts; // 所有的好友
    /**
     * The group's member names, which getSelectedPhones and the adapter compare with contact
     * telephone numbers.
     */
    private List<String> existingMembers; // 已经存在的群成员
    /**
     * Set to true only when no groupId extra is given.
     */
    protected boolean isNewGroup; // 是否新建群组
    private ContactPickAdapter adapter; // 适配器

    /**
     * Numbers passed in to pre-tick. Their presence also makes save return a result instead of
     * opening the new group screen.
     */
    private String[] newMembers;


    @Override
    public void initLayout() {
        setContentView(R.layout.sm_activity_group_pick_contacts);
    }

    @Override
    public void initData() {
        if(getIntent().getStringArrayExtra("newmembers") != null)
            newMembers = getIntent().getStringArrayExtra("newmembers");
    }

    @Override
    public void initWidget() {
        initStatusBar();
        loadContacts();
        bindClickListener();
    }

    private void bindClickListener() {
        sureButton.setOnClickListener(this);
    }

    private void initStatusBar() {
        TitleBarHelper.createPickFriendTitle(this);
    }

    /**
     * 在列表中显示现有好友
     */
    private void loadContacts() {
        String groupId = getIntent().getStringExtra("groupId");

        if(groupId == null) // 新建群组
            isNewGroup = true;
        else {
            // 从内存中获取群组
            EMClient.getInstance().groupManager().getGroup(groupId);
            if(existingMembers == null)
                existingMembers = new ArrayList<>();
            //获取群组列表
            List<EaseGroup>  groups=ImManager.getInstance().getGroups(false);
            // A groupId that matches no group leaves existingMembers empty, so no contact is
            // greyed out or excluded.
            for(int i=0;i<groups.size();i++)
            {
                if(groups.get(i).getHx_group_id().equals(groupId))
                {
                    for(EaseGroup member:groups.get(i).getMembers())
                    {
                        existingMembers.add(member.getMember_name());
                    }
                }
            }
        }

        // 现有群组
        if(existingMembers == null)
            existingMembers = new ArrayList<>();

        //添加所有得联系人
        contacts = new ArrayList<>();

        Collection<EaseUser> users = ImManager.getInstance().getContactMap().values();
        // Entries with these placeholder usernames are skipped. The non-short-circuit & runs all
        // four equals calls but gives the same result as &&.
        for (EaseUser user : users) {
            // 群组和聊天室，以及机器人就不用显示
            if (!user.getUsername().equals("item_new_friends")
                    &!user.getUsername().equals("item_groups")
                    &!user.getUsername().equals("item_chatroom")
                    &!user.getUsername().equals("item_robots"))
                contacts.add(user);
        }
        // 排序
        Collections.sort(contacts, new Comparator<EaseUser>() {

            // Sorts by initial letter with "#" after all other letters, then by nick within the
            // same letter. For example, initials B, #, A sort as A, B, #.
            @Override
            public int compare(EaseUser lhs, EaseUser rhs) {
                if(lhs.getInitialLetter().equals(rhs.getInitialLetter())){
                    return lhs.getNick().compareTo(rhs.getNick());
                }else{
                    if("#".equals(lhs.getInitialLetter())){
                        return 1;
                    }else if("#".equals(rhs.getInitialLetter())){
                        return -1;
                    }
                    return lhs.getInitialLetter().compareTo(rhs.getInitialLetter());
                }
            }
        });

        adapter = new ContactPickAdapter(this, R.layout.sm_row_contact_with_checkbox, contacts);
        listView.setAdapter(adapter);
        final EaseSidebar sidebar = (EaseSidebar) findViewById(R.id.sidebar);
        sidebar.setListView(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                // Toggling fires the checkbox listener set in getView, which updates checked[]
                // before the count below is recomputed.
                checkBox.toggle(); // 状态取反

                // 更新已选人数
                List<String> selectedPhones = getSelectedPhones();
                countText.setText(selectedPhones.size() +getString(R.string.public_people_unit));
            }
        });

        // 选择已经选中的用户
        if(newMembers != null) {
            // The loop uses index i for both checked and the adapter, so the pre-ticks line up
            // with the sorted contacts. The count text then shows the length of the passed array.
            int numberOfNewMembers = newMembers.length;
            if(numberOfNewMembers > 0) {
                int numberOfContacts = adapter.checked.length;
                for (int i = 0; i < numberOfContacts; i++) {
                    String phone = adapter.getItem(i).getTelephone();
                    for (int j = 0; j < newMembers.length; j++) {
                        if(newMembers[j].equals(phone))
                            adapter.checked[i] = true;
                    }
                }
                // 刷新
                adapter.notifyDataSetChanged();
                countText.setText(newMembers.length + getString(R.string.public_people_unit));
            }
        }
    }


    @Override
    public void widgetClick(View v) {
        switch (v.getId()){
            case R.id.group_pick_sure:
                save();
                break;
            default:
                break;
        }
    }

    /**
     * For an existing group, or whenever newMembers was passed in, the picks go back to the caller
     * as a "newmembers" array. Otherwise the new group screen is opened with them. The screen
     * closes either way.
     */
    public void save() {
        List<String> phones = getSelectedPhones();

        // 如果是旧的群，则把选中结果返回
        if(newMembers != null || !isNewGroup) {
            setResult(RESULT_OK, new Intent().putExtra("newmembers", phones.toArray(new String[phones.size()])));
        }
        else { // 如果是新建群
            Intent intent = new Intent(context,MyNewGroupActivity.class);
            intent.putExtra("newmembers", phones.toArray(new String[phones.size()]));
            startActivity(intent);
        }
        finish();
    }


    /**
     * 获取被选中的电话号码
     */
    private List<String> getSelectedPhones() {
        // Walks checked[] by index, relying on the adapter's order matching the array built in the
        // constructor. Existing members are dropped even though their boxes are ticked; for
        // example, ticks on member A and non-member B give [B].
        List<String> phones = new ArrayList<>();
        for (int i = 0, l = adapter.checked.length; i < l; i++) {
            String phone = adapter.getItem(i).getTelephone();
            // 如果被选中，且原群组中不包含该用户，则添加到list中
            if (adapter.checked[i] && !existingMembers.contains(phone)) {
                phones.add(phone);
            }
        }
        return phones;
    }

    /**
     * 带复选框的联系人适配器
     */
    private class ContactPickAdapter extends EaseContactAdapter {

        /**
         * One flag per contact by adapter position, sized once in the constructor. getView
         * restores each box from it, so ticks survive view recycling.
         */
        private boolean checked[];

        public ContactPickAdapter(Context context, int resource, List<EaseUser> objects) {
            super(context, resource, objects);
            checked = new boolean[objects.size()];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            final EaseUser contact = getItem(position);
            final String phone = contact.getTelephone();
            // The name falls back to the telephone number when the nick is empty.
            String userName = StringUtils.isEmpty(contact.getNick())?contact.getTelephone():contact.getNick();
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            ImageView imageView = (ImageView) view.findViewById(R.id.avatar);
            TextView textView = (TextView) view.findViewById(R.id.name);
            textView.setText(userName);
            ImageLoader2.display(contact.getAvatar(),imageView,R.drawable.em_default_avatar,R.drawable.em_default_avatar);
            if (checkBox != null) {
                // 现有群成员要变灰
                if(existingMembers != null && existingMembers.contains(phone))
                    checkBox.setButtonDrawable(R.drawable.sm_checkbox_bg_gray_selector);
                else
                    checkBox.setButtonDrawable(R.drawable.sm_checkbox_bg_selector);

                // The listener is set before the box state is restored below. When a recycled
                // view's state changes during restore, the listener fires and writes the same
                // value back into checked, then refreshes the count.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        // 原群组的成员始终为true
                        if(existingMembers.contains(phone)) {
                            checkBox.setChecked(true);
                            isChecked = true;
                        }

                        checked[position] = isChecked;

                        List<String> selectedPhones = getSelectedPhones();
                        countText.setText(selectedPhones.size() +getString(R.string.public_people_unit));
                    }
                });

                // 如果现有群成员，选中且不可更改（变灰）
                if(existingMembers.contains(phone)) {
                    checkBox.setChecked(true);
                    checked[position] = true;
                }

                else
                    checkBox.setChecked(checked[position]);
            }
            return view;
        }
    }
}
