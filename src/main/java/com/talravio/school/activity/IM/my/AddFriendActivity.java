/*
 * Search screen for finding users by a typed string. A click on the search button shows a loading
 * dialog and calls FriendApi.getFriendInfo with the input and the current user's phone. The reply
 * arrives in onMessageResult as type 769, which refills friendList, hands it to the adapter and
 * switches between the list and the no-result label. Tapping a row opens FriendInfoActivity with
 * that row's LoginBean. currentUser must be loaded in initData before any row is drawn or any
 * search is sent, because both read its phone.
 */
package com.talravio.school.activity.IM.my;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.api.FriendApi;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.PhoneUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.TitleBarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加好友页面
 *
 */
public class AddFriendActivity extends BaseActivity {

	@ViewInject(id = R.id.search_conv_search_tv)
	private TextView searchButton;
	@ViewInject(id = R.id.search_conv_lv)
	private ListView resultListView;
	@ViewInject(id = R.id.search_conv_no_result)
	private TextView noResultView;
	@ViewInject(id = R.id.search_conv_msg_et)
	private EditText searchMsgInput;

	private BaseItemAdapter<LoginBean> friendAdapter;
	/**
	 * Backing list shared by the adapter and onItemClick. The click handler indexes into it, so it
	 * must hold the rows the adapter is showing.
	 */
	private List<LoginBean> friendList = new ArrayList<>();
	private LoginBean currentUser;

	@Override
	public void initLayout() {
		setContentView(R.layout.add_frend_activity);
	}

	@Override
	public void initData() {
		currentUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
	}

	@Override
	public void initWidget() {
		initStatusBar();
		initResultList();
		setSearchClickListener();
	}

	private void initStatusBar(){
		TitleBarHelper.createAddFriendTitle(this);
	}

	private void setSearchClickListener(){
		searchButton.setOnClickListener(this);
	}

	private void initResultList() {
		setupAdapter();
	}

	/**
	 * 设置适配器
	 */
	private void setupAdapter(){
		friendAdapter = new BaseItemAdapter<LoginBean>(context,friendList, R.layout.add_friend_list_item) {
			@Override
			public void convert(ViewHolder holder, int position, LoginBean friend) {
				holder.setText(R.id.add_friend_item_name,friend.getRealname());
				TextView telView = holder.findView(R.id.add_friend_item_tel);
				// A null or "0" is_friend counts as not a friend. Such numbers go through
				// PhoneUtils.formatPhone, except when the match is the current user's own phone,
				// which is shown as is. Friends' numbers are always shown unchanged.
				if(friend.getIs_friend() == null || friend.getIs_friend().equals("0")) {
					if(friend.getTelphone() != null && friend.getTelphone().equals(currentUser.getTelphone())){
						//搜索自己
						telView.setText(friend.getTelphone());
					}else{
						//搜索用户手机号
						telView.setText(PhoneUtils.formatPhone(friend.getTelphone()));
					}
				}else{
					//搜索好友
					telView.setText(friend.getTelphone());
				}
				ImageLoader2.display(friend.getImage(), holder.findView(R.id.add_friend_item_head),
						R.drawable.pub_head_icon, R.drawable.pub_head_icon);
			}
		};
		resultListView.setAdapter(friendAdapter);
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent intent = new Intent(context,FriendInfoActivity.class);
				// The key "LoginBean" and the Serializable extra match what FriendInfoActivity
				// reads with getSerializableExtra.
				intent.putExtra("LoginBean", friendList.get(i));
				startActivity(intent);
			}
		});
	}

	@Override
	public void widgetClick(View view) {
		switch (view.getId()){
			case R.id.search_conv_search_tv:
				//点击搜索
				String searchMsg = searchMsgInput.getText().toString();
				// Empty input shows a prompt toast instead of querying, so no loading dialog is
				// left open.
				if(!StringUtils.isEmpty(searchMsg)){
					showLoading(getString(R.string.progress_searching_friend));
					FriendApi.getFriendInfo(this,searchMsg,currentUser.getTelphone());
				}else{
					ToastUtils.show(getString(R.string.add_friend_input_tel));
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onMessageResult(String code, int type, String message, Object obj) {
		// Closes the dialog opened in widgetClick for every result type.
		hideLoading();
		switch (type) {
		case 769://查找好友结果
			// The list is cleared before the code is checked. A failed or empty search therefore
			// ends with no rows, and updateEmptyView shows the no-result label.
			friendList.clear();
			if("200".equals(code)){
				if(obj != null){
					// friendList now refers to the returned list, which is what onItemClick reads
					// from here on.
					friendList = (List<LoginBean>) obj;
					if(friendList != null && friendList.size() > 0) {
						friendAdapter.setItems(friendList);
					}
				}
			}else{
				if(!StringUtils.isEmpty(message)){
					ToastUtils.show(message);
				}
			}
			// Runs on both success and failure, so the visible view always matches friendList
			// after a reply.
			updateEmptyView();
			break;
		}
	}

	/**
	 * 刷新无内容标签的显示与隐藏
	 */
	private void updateEmptyView(){
		if(friendList != null && friendList.size() > 0){
			resultListView.setVisibility(View.VISIBLE);
			noResultView.setVisibility(View.GONE);
		}else{
			resultListView.setVisibility(View.GONE);
			noResultView.setVisibility(View.VISIBLE);
		}
	}
}
