/*
 * Shows the logged-in parent's bound students in a pull-to-refresh swipe-menu list, loading them
 * from the server and letting one be unbound from its swipe menu. Each request goes through
 * PatriarchApi with this activity as the target. The answer comes back in onMessageResult, which
 * hides the loading state and then either replaces the list or removes the unbound row. When an
 * unbind succeeds it also updates the cached login user and sends a broadcast. selectedPosition
 * carries the chosen row from the menu click to the request and on to its result, and
 * updateEmptyView swaps between the list and the empty layout after every result.
 */
package com.talravio.school.activity.parents;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.title.TitleBar;

import edu.swu.pulltorefreshswipemenulistview.library.PullToRefreshSwipeMenuListView;

import java.util.ArrayList;

/**
 * 我的孩子（绑定孩子）
 */
public class MyKidsActivity extends BaseActivity
{
	@ViewInject(id = R.id.leave_list_listview)
	private PullToRefreshSwipeMenuListView kidsListView;
	@ViewInject(id = R.id.leave_list_emptylayout)
	private EmptyLayout emptyLayout;
	/**
	 * Read once in initData. While it is null, loadKids and unbindKid both do nothing, so no
	 * request is ever sent.
	 */
	private LoginBean loginUser;
	/**
	 * Backing list shared with the adapter. A successful load replaces this reference, and
	 * setItems passes the new list to the adapter.
	 */
	private ArrayList<StudentEntity> kids = new ArrayList<StudentEntity>();
	private BaseItemAdapter<StudentEntity> kidsAdapter;
	/**
	 * -1 means no row has been chosen. The menu click sets it, unbindKid reads it, and the unbind
	 * result uses it to find the row to drop.
	 */
	private int selectedPosition = -1;

	@Override
	public void initLayout()
	{
		setContentView(R.layout.my_kids_list_activity);

	}

	@Override
	public void initData()
	{
		// Uses the same key that the unbind result writes back to, so the cached user and this
		// screen stay in step.
		loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
	}

	@Override
	public void initWidget()
	{
		// setupViews builds kidsAdapter before the first load, so the adapter already exists when
		// the list result arrives.
		setupBindAction();
		setupViews();
		loadKids(false);
	}

	/**
	 * 设置绑定孩子按钮
	 */
	private void setupBindAction()
	{
		TitleBarHelper.createBindKidsTitle(this).setRightClickListener(new TitleBar.OnRightClickListener()
		{
			@Override
			public void onClick(View view, Object... obj)
			{
				// Request code 101 is the one onActivityResult checks to reload the list after a
				// binding.
				startActivityForResult(new Intent(context, BindChildActivity.class), 101);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads. A cancelled bind screen leaves the current list as it is.
		if (RESULT_OK == resultCode)
		{
			switch (requestCode)
			{
				case 101:

					loadKids(false);

					break;

				default:
					break;
			}
		}
	}

	// -------------------------------------------
	/**
	 * 载入绑定孩子列表
	 */
	private void loadKids(boolean isPullUp)
	{
		if (loginUser != null)
		{
			// true skips the loading indicator, but every caller in this class passes false.
			if (!isPullUp)
			{
				showDefaultLoading();
			}
			// The result arrives later in onMessageResult and is not returned here.
			PatriarchApi.getStuPatr(this, loginUser.getId());
		}
	}

	/**
	 * 解绑定孩子
	 */
	private void unbindKid()
	{
		// kids.get(selectedPosition) needs an index inside the current list. The size check only
		// rules out an empty list.
		if (loginUser != null && selectedPosition != -1 && kids != null && kids.size() > 0)
		{
			showDefaultLoading();
			// The request is keyed by the row's sp_id, not by the login user id.
			PatriarchApi.updateStuPatr(this, kids.get(selectedPosition).getSp_id());
		}
	}

	// ----------------------------------------

	/**
	 * 初始化视图
	 */
	private void setupViews()
	{
		initEvents();
		setupList();
	}

	/**
	 * 初始化事件
	 */
	private void initEvents()
	{

	}

	/**
	 * 初始化列表
	 */
	private void setupList()
	{
		kidsAdapter = new BaseItemAdapter<StudentEntity>(context, kids, R.layout.my_kids_list_item)
		{

			@Override
			public void convert(ViewHolder holder, int position, StudentEntity item)
			{
				ImageView kidsHeadImage = holder.findView(R.id.kids_item_headimage);
				ImageLoader2.display(item.getImage(), kidsHeadImage, R.drawable.pub_head_icon, R.drawable.pub_head_icon);
				holder.setText(R.id.kids_item_name, item.getName());
				holder.setText(R.id.kids_item_num, item.getStudent_number());
				holder.setText(R.id.kids_item_class, item.getRemark());
			}
		};
		kidsListView.setAdapter(kidsAdapter);

		// 上下拉事件处理
		kidsListView.setPullRefreshEnable(true);
		// Both pull directions are enabled, but both handlers below call loadKids(false) and fetch
		// the whole list again, so there is no paging.
		kidsListView.setPullLoadEnable(true);
		// 添加刷新时间操作
		kidsListView.setRefreshTime(edu.swu.pulltorefreshswipemenulistview.library.a.a_2.a(getApplicationContext()));
		kidsListView.setXListViewListener(new edu.swu.pulltorefreshswipemenulistview.library.pulltorefresh.a.a_2()
		{

			@Override
			public void a()
			{
				// 刷新
				kidsListView.setRefreshTime(edu.swu.pulltorefreshswipemenulistview.library.a.a_2.a(getApplicationContext()));

				edu.swu.pulltorefreshswipemenulistview.library.a.a_2.a(context, DateUtil.formatDateTime(System.currentTimeMillis()));

				loadKids(false);
			}

			@Override
			public void b()
			{
				// 加载更多
				kidsListView.setRefreshTime(edu.swu.pulltorefreshswipemenulistview.library.a.a_2.a(getApplicationContext()));

				edu.swu.pulltorefreshswipemenulistview.library.a.a_2.a(context, DateUtil.formatDateTime(System.currentTimeMillis()));

				loadKids(false);
			}

		});

		// 设置左滑动菜单创建监听
		edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c.d menuCreator = new edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c.d()
		{

			@Override
			public void a(edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b.a_2 menu)
			{
				edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b.b_2 unbindItem = new edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b.b_2(getApplicationContext());
				// The menu holds a single item, so index 0 in the click listener below is always
				// this unbind item.
				unbindItem.a(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				// The fixed 90dp width is converted to pixels for the current screen density.
				unbindItem.c(ScreenUtils.dpToPx(context, 90));
				unbindItem.a(getString(R.string.unbind_kids));
				unbindItem.a(18);
				unbindItem.b(0xFFFFFFFF);
				menu.a(unbindItem);
			}
		};
		kidsListView.setMenuCreator(menuCreator);
		// 添加左滑动菜单项点击事件
		kidsListView.setOnMenuItemClickListener(new edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c.a_2()
		{
			@Override
			public void a(int position, edu.swu.pulltorefreshswipemenulistview.library.swipemenu.b.a_2 menu, int index)
			{
				// Stored before unbindKid runs, because unbindKid and the later result handler
				// both read the field.
				selectedPosition = position;
				switch (index)
				{
					case 0:
						unbindKid();
						break;

					default:
						break;
				}
			}
		});

		// 添加左滑动打开和关闭事件
		kidsListView.setOnSwipeListener(new edu.swu.pulltorefreshswipemenulistview.library.swipemenu.c.c()
		{

			@Override
			public void b(int position)
			{
			}

			@Override
			public void a(int position)
			{
			}
		});
	}

	// ---------------------------------------------

	@Override
	protected void onMessageResult(String errorCode, int what, String errorMessage, Object resultData)
	{
		// The loading indicator is hidden for every result, success or failure, before the message
		// code is checked.
		hideLoading();
		kidsListView.a();
		kidsListView.b();
		switch (what)
		{
			// 解绑孩子
			case 264:

				if ("200".equals(errorCode))
				{
					ToastUtils.show(getString(R.string.toast_unbind_success));
					if (selectedPosition != -1)
					{
						// Removes the matching binding, compared by sp_id, from the cached login
						// user. Saving it at 283 and broadcasting at 284 lets other screens see
						// that the child is gone.
						ArrayList<StudentEntity> localKids = loginUser.getBind_chidren();
						if (localKids != null && localKids.size() > 0)
						{
							for (int i = 0; i < localKids.size(); i++)
							{
								if(localKids.get(i).getSp_id().equals(kids.get(selectedPosition).getSp_id()))
								{
									loginUser.getBind_chidren().remove(i);
								}
							}
						}
						userInfo.setSerializable(loginUser, "APP_USER_KEY");
						sendBroadcast(new Intent("com.talravio.school.parents.bind.child.broadcast"));
					}
					// 将删除的项移除
					kids.remove(selectedPosition);
					kidsAdapter.notifyDataSetChanged();
				} else
				{
					if (!StringUtils.isEmpty(errorMessage))
						ToastUtils.show(errorMessage);
				}
				updateEmptyView();
				break;
			// 获取绑定孩子列表
			case 273:

				if ("200".equals(errorCode))
				{
					if (resultData != null)
					{
						// The server list replaces the old one. If resultData is null, the
						// previous list stays on screen.
						kids = (ArrayList<StudentEntity>) resultData;
						if (kids != null)
						{
							kidsAdapter.setItems(kids);
						}
					}
				} else
				{
					if (!StringUtils.isEmpty(errorMessage))
						ToastUtils.show(errorMessage);
				}
				updateEmptyView();
				break;

			default:
				break;
		}
	}

	/**
	 * 更新空界面
	 */
	private void updateEmptyView()
	{
		// A non-empty list shows the list view. An empty list shows either a network error, where
		// a tap opens system settings, or a no-children message, where a tap reloads.
		if (kids != null && kids.size() > 0)
		{
			kidsListView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else
		{
			kidsListView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			if (!NetworkUtil.isNetworkConnected(context))
			{
				// 网络错误
				emptyLayout.setErrorType(1);
				emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// 跳转到系统的网络设置界面
						SystemHelper.openSettings(context);
					}
				});
			} else
			{
				// 无数据
				emptyLayout.setErrorType(3);
				emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
				emptyLayout.setErrorMessage(getString(R.string.toast_not_bind_kids));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						loadKids(false);
					}
				});
			}

		}
	}
}
