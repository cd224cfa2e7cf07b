/*
 * Profile page for one contact. The contact arrives either as a full LoginBean extra or only as a
 * "username" extra. In the second case searchFriend queries the server, and the type 769 reply
 * replaces friendUser and redraws the page. showFriendInfo lays out the parent or teacher details,
 * syncs the local ImManager contact cache, and sets the action button to add-friend or
 * send-message based on is_friend. The click handlers then send a friend request (reply type 770),
 * open ChatActivity, or offer a call dialog.
 */
package com.talravio.school.activity.IM.my;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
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
import com.talravio.school.core.util.PhoneUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.UiHelper;

import java.util.Arrays;
import java.util.List;

/**
 * 联系人资料页
 *
 */
public class FriendInfoActivity extends BaseActivity {

    private LoginBean currentUser;//当前用户信息
    private LoginBean friendUser;//联系人信息
    /**
     * When non-empty, this value is sent to FriendApi.getFriendInfo as the search string to fetch
     * the contact.
     */
    private String friendUsername;//联系人id

    @ViewInject(id = R.id.info_back_iv,click = true)
    private ImageView backImage;
    @ViewInject(id = R.id.info_head_iv)
    private ImageView headImage;
    @ViewInject(id = R.id.info_name_tv)
    private TextView nameText;
    @ViewInject(id = R.id.info_role_tv)
    private TextView roleText;
    @ViewInject(id = R.id.info_parents_ll)
    private LinearLayout parentsLayout;
    @ViewInject(id = R.id.info_bind_child_lv)
    private ListView bindChildList;
    @ViewInject(id = R.id.info_teacher_ll)
    private LinearLayout teacherLayout;
    @ViewInject(id = R.id.info_teacher_class_tv)
    private TextView classText;
    @ViewInject(id = R.id.info_not_bind_child_tv)
    private TextView notBindText;
    @ViewInject(id = R.id.info_tel_tv,click = true)
    private TextView telText;
    @ViewInject(id = R.id.info_send_msg_tv,click = true)
    private TextView sendMsgText;

    @Override
    public void initLayout() {
        setContentView(R.layout.friend_info_activity);
    }

    @Override
    public void initData() {
        currentUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        friendUser = (LoginBean) getIntent().getSerializableExtra("LoginBean");
        friendUsername = getIntent().getStringExtra("username");
    }

    @Override
    public void initWidget() {
        // Renders any LoginBean passed in right away; searchFriend may then refresh it
        // asynchronously. showFriendInfo does nothing while friendUser is null.
        showFriendInfo();
        setClickListeners();
        searchFriend();
    }

    /**
     * 搜索联系人信息
     */
    private void searchFriend(){
        // With no username extra, the page relies only on the passed LoginBean and makes no
        // request.
        if(!StringUtils.isEmpty(friendUsername)){
            showLoading(getString(R.string.progress_searching_friend));
            FriendApi.getFriendInfo(this,friendUsername,currentUser.getTelphone());
        }
    }

    private void setClickListeners() {
        backImage.setOnClickListener(this);
        sendMsgText.setOnClickListener(this);
        telText.setOnClickListener(this);
    }

    /**
     * 显示联系人信息
     */
    private void showFriendInfo(){
        if(friendUser != null){
            // Runs on every render, including the redraw after the 769 reply, so the cache follows
            // the latest is_friend value.
            updateContactCache();
            nameText.setText(friendUser.getRealname());
            // Any role other than "1" takes the teacher branch.
            if (friendUser.getRole().equals("1")) {//家长
                bindChildList.setVisibility(View.VISIBLE);
                notBindText.setVisibility(View.GONE);

                parentsLayout.setVisibility(View.VISIBLE);
                teacherLayout.setVisibility(View.GONE);

                String gender = "男·";
                // A gender of "0" gives the female prefix. Null or any other value keeps the male
                // prefix.
                if (friendUser.getGender() != null && friendUser.getGender().equals("0")) {
                    gender = "女·";
                }
                roleText.setText(gender+"家长");

                // The same field holds the children list for parents and the title shown after
                // gender for teachers.
                String classes = friendUser.getProfeccsion();//逗号分隔的"姓名-班级"
                if(!StringUtils.isEmpty(classes)){
                    String[] classArray;
                    // A value without a comma becomes a single item. For example,
                    // "Li-Class3,Wang-Class5" becomes two items.
                    if(classes != null && classes.contains(",")){
                        classArray = classes.split(",");
                    }else{
                        classArray = new String[]{classes};
                    }
                    BaseItemAdapter<String> adapter = new BaseItemAdapter<String>(context,Arrays.asList(classArray),R.layout.bind_child_list_item) {
                        @Override
                        public void convert(ViewHolder holder, int position, String item) {
                            // Only items containing "-" fill the row. For example, "Li-Class3"
                            // shows name "Li" and class "Class3". Items without a dash leave the
                            // row's texts unchanged.
                            String[] nameArray = item.split("-");
                            if(!StringUtils.isEmpty(item)){
                                if(item.contains("-")){
                                    holder.setText(R.id.bind_child_name,nameArray[0]);
                                    holder.setText(R.id.bind_child_class,nameArray[1]);
                                }
                            }
                        }
                    };
                    bindChildList.setAdapter(adapter);
                }else{
                    // An empty value shows the not-bound label in place of the list.
                    bindChildList.setVisibility(View.GONE);
                    notBindText.setVisibility(View.VISIBLE);
                }
            } else {//老师
                parentsLayout.setVisibility(View.GONE);
                teacherLayout.setVisibility(View.VISIBLE);

                String gender = "男·";
                if (friendUser.getGender() != null && friendUser.getGender().equals("0")) {
                    gender = "女·";
                }
                roleText.setText(gender+friendUser.getProfeccsion());
                // An empty class name shows the placeholder text.
                if(!StringUtils.isEmpty(friendUser.getClass_name())){
                    classText.setText(friendUser.getClass_name());
                }else{
                    classText.setText("暂无");
                }
            }
            ImageLoader2.display(friendUser.getImage(), headImage,
                    R.drawable.pub_head_icon, R.drawable.pub_head_icon);
            //自己则隐藏添加好友按钮
            if(friendUser.getTelphone().equals(currentUser.getTelphone())){
                sendMsgText.setVisibility(View.GONE);
                telText.setText(friendUser.getTelphone());
                // The early return skips the is_friend check below. Your own number is shown
                // unformatted, and telText's enabled state is left as it was.
                return;
            }else{
                sendMsgText.setVisibility(View.VISIBLE);
            }
            // A non-friend gets the add-friend label and a disabled, formatted phone. A friend
            // gets the send-message label and a tappable raw phone.
            if(friendUser.getIs_friend().equals("0")){//不是好友
                sendMsgText.setText(getString(R.string.friend_add_friend));
                telText.setEnabled(false);
                telText.setText(PhoneUtils.formatPhone(friendUser.getTelphone()));
            }else{//是好友
                sendMsgText.setText(getString(R.string.friend_send_msg));
                telText.setEnabled(true);
                telText.setText(friendUser.getTelphone());
            }

        }
    }

    /**
     * 更新联系人本地缓存
     */
    private void updateContactCache(){
        if(friendUser != null){
            // The cached contact is keyed by telephone, the same value passed as userId to
            // ChatActivity.
            EaseUser easeUser = new EaseUser(friendUser.getTelphone());
            easeUser.setId(friendUser.getId());
            easeUser.setNick(friendUser.getRealname());
            easeUser.setAvatar(friendUser.getImage());
            easeUser.setTelephone(friendUser.getTelphone());
            EaseCommonUtils.setUserInitialLetter(easeUser);
            // A non-friend is removed from the local contacts and the removed flag is set.
            // Otherwise the contact is added and the added flag is set.
            if(friendUser.getIs_friend().equals("0")){
                //不是好友，移除本地联系人数据
                ImManager.getInstance().removeContact(easeUser);
                ImManager.getInstance().setRemovedDirty(true);
            }else{
                ImManager.getInstance().addContact(easeUser);
                ImManager.getInstance().setAddedDirty(true);
            }
            // Set in both branches, after the add or remove.
            ImManager.getInstance().setFriendInfoChanged(true);
        }
    }

    @Override
    public void widgetClick(View view) {
        switch (view.getId()){
            case R.id.info_back_iv:
                finish();
                break;
            case R.id.info_tel_tv:
                //拨打电话
                if(friendUser != null && InputUtils.isPhoneNumber(friendUser.getTelphone())){
                    if(friendUser.getIs_friend() != null && !friendUser.getIs_friend().equals("0")) {
                        String name;
                        if(!StringUtils.isEmpty(friendUser.getRealname())){
                            name = friendUser.getRealname();
                        }else{
                            name = friendUser.getTelphone();
                        }
                        UiHelper.DialogHelper.createCallDialog(context, name, new ActionCallback() {
                            @Override
                            public void onConfirm() {
                                // Reads friendUser when the user confirms, so a refresh between
                                // opening the dialog and confirming dials the newer number.
                                SystemHelper.callPhone(activity, friendUser.getTelphone());
                            }
                        });
                    }
                }
                break;
            case R.id.info_send_msg_tv://发送信息
                if(friendUser != null){
                    if(friendUser.getIs_friend().equals("0")){
                        //添加好友
                        showLoading("正在发送请求...");
                        // The request targets the phone when present, otherwise the realname. The
                        // role and id are sent along in both cases.
                        if(!StringUtils.isEmpty(friendUser.getTelphone())){
                            FriendApi.saveFriendRequest(this,currentUser.getTelphone(),friendUser.getTelphone(),friendUser.getRole(),friendUser.getId());
                        }else{
                            FriendApi.saveFriendRequest(this,currentUser.getTelphone(),friendUser.getRealname(),friendUser.getRole(),friendUser.getId());
                        }
                    }else{
                        if(friendUser != null){
                            Intent intent = new Intent(context,ChatActivity.class);
                            intent.putExtra("userId", friendUser.getTelphone());
                            // The title falls back to the phone number when the contact has no
                            // realname.
                            intent.putExtra("realName", StringUtils.isEmpty(friendUser.getRealname())?friendUser.getTelphone():friendUser.getRealname());
                            startActivity(intent);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onMessageResult(String code, int type, String message, Object obj) {
        // Closes the loading dialog for both search and friend-request replies.
        hideLoading();
        switch (type) {
            case 769://查找好友结果
                if("200".equals(code)){
                    if(obj != null){
                        List<LoginBean> friendList = (List<LoginBean>) obj;
                        if(friendList != null && friendList.size() > 0) {
                            // The first match replaces friendUser. On an error code or an empty
                            // list, the previous friendUser is kept.
                            friendUser = friendList.get(0);
                        }
                    }
                }else{
                    if(!StringUtils.isEmpty(message)){
                        ToastUtils.show(message);
                    }
                }
                // Redraws on success and failure alike; this does nothing if friendUser is still
                // null.
                showFriendInfo();
                break;
            case 770://添加好友
                if("200".equals(code)){
                    if(obj != null){
                        // The success toast appears only when the reply carries a non-null object.
                        // Failures show the server message if it has one.
                        ToastUtils.show("发送成功，等待对方验证...");
                    }
                }else{
                    if(!StringUtils.isEmpty(message)){
                        ToastUtils.show(message);
                    }
                }
                break;
        }
    }
}
