/*
 * Teacher screen for splitting a course's students into five weekly duty rosters, each shown in
 * its own grid. The course's students are fetched into studentList, and the server's existing week
 * assignments are split into week1List to week5List. Each week list is built with an empty
 * StudentEntity as its last element, which its grid draws as an add tile. Tapping an add tile
 * opens DutyAddActivity with request code 1 to 5; the result replaces that week and calls
 * submit(), which posts every week's ids as one nested array string. Responses come back through
 * onMessageResult: action 8215 parses students and assignments, and action 8216 reports success or
 * reloads.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.utils.GsonUtil;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.RoundImageView;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the title-bar toggle and the add tiles check that studentList is non-empty, so nothing can
 * be edited until the 8215 response has filled it.
 */
public class DutyActivity extends BaseActivity {

	// 所有学生
	private ArrayList<StudentEntity> studentList = new ArrayList<StudentEntity>();

	// 第一周
	private ArrayList<StudentEntity> week1List = new ArrayList<StudentEntity>();
	// 第二周
	private ArrayList<StudentEntity> week2List = new ArrayList<StudentEntity>();
	// 第三周
	private ArrayList<StudentEntity> week3List = new ArrayList<StudentEntity>();
	// 第四周
	private ArrayList<StudentEntity> week4List = new ArrayList<StudentEntity>();
	// 第五周
	private ArrayList<StudentEntity> week5List = new ArrayList<StudentEntity>();

	/**
	 * Each grid shows its week list in order, and the code treats the list's last element as the
	 * add tile rather than a student.
	 */
	@ViewInject(id = R.id.duty_week1_gv)
	private GridView gridWeek1;
	@ViewInject(id = R.id.duty_week2_gv)
	private GridView gridWeek2;
	@ViewInject(id = R.id.duty_week3_gv)
	private GridView gridWeek3;
	@ViewInject(id = R.id.duty_week4_gv)
	private GridView gridWeek4;
	@ViewInject(id = R.id.duty_week5_gv)
	private GridView gridWeek5;


	/**
	 * The code changes a week list in place and then calls the matching adapter's
	 * notifyDataSetChanged to redraw that grid.
	 */
	private BaseItemAdapter<StudentEntity> week1Adapter;
	private BaseItemAdapter<StudentEntity> week2Adapter;
	private BaseItemAdapter<StudentEntity> week3Adapter;
	private BaseItemAdapter<StudentEntity> week4Adapter;
	private BaseItemAdapter<StudentEntity> week5Adapter;

	// 模式：1表示普通列表模式    2表示可删除模式
	private int editMode = 1;
	/**
	 * Read once in initData; while it is null, loadDutyData and submit both return without doing
	 * anything, so the screen neither loads nor saves.
	 */
	private LoginBean loginBean;

	@Override
	public void initLayout() {
		setContentView(R.layout.duty_activity);
	}

	@Override
	public void initData() {
		// The cg_id inside this bean's user info is sent with both the student load and the save
		// request.
		loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
	}

	@Override
	public void initWidget() {
		setupTitleBar();
		setupViews();
		// The grids, adapters and placeholders are set up before the request goes out, because the
		// 8215 handler trims each week list down to its placeholder and notifies the adapters, so
		// both must already exist.
		loadDutyData();
	}

	private void loadDutyData() {
		if (loginBean != null) {
			// The loading indicator shown here is closed by the hideLoading call at the top of
			// onMessageResult.
			showDefaultLoading();
			TeacherApi.getStudentsByCourse(this, loginBean.getUser_info().getCg_id());
		}
	}

	private void setupTitleBar() {
		final TitleBar titleBar = TitleBarHelper.createDutyTitle(this);

		titleBar.setRightClickListener(new TitleBar.OnRightClickListener() {
			@Override
			public void onClick(View v, Object... obj) {

				// action becomes the new delete flag for every student tile: true when entering
				// mode 2, false when returning to mode 1.
				boolean action = true;
				// With no students loaded the tap is ignored, leaving editMode and the button text
				// unchanged.
				if (studentList != null && studentList.size() > 0) {
					if (editMode == 1) {
						titleBar.setRightText(getString(R.string.duty_ok)).apply();
						editMode = 2;
					} else {
						titleBar.setRightText(getString(R.string.duty_manage)).apply();
						editMode = 1;
						action = false;
						// Leaving delete mode saves the weeks; submit() reads only ids and names,
						// so calling it before the flags are cleared does not change what is sent.
						submit();
					}

					setItemsAction(week1List, action);
					setItemsAction(week2List, action);
					setItemsAction(week3List, action);
					setItemsAction(week4List, action);
					setItemsAction(week5List, action);

					// The flags were changed in place, so every grid must redraw to show or hide
					// its delete icons.
					week1Adapter.notifyDataSetChanged();
					week2Adapter.notifyDataSetChanged();
					week3Adapter.notifyDataSetChanged();
					week4Adapter.notifyDataSetChanged();
					week5Adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 设置列表的Action模式（普通列表模式和可删除表模式）
	 * @param list
	 * @param action
	 */
	private void setItemsAction(ArrayList<StudentEntity> list, boolean action) {
		if (list != null) {
			// A size of 1 means the list holds only the add tile; the last index is skipped so the
			// tile never gets a flag. For [A, B, tile], A and B are set and the tile is untouched.
			if (list.size() > 1) {
				for (int i = 0; i < list.size(); i++) {
					if (i != list.size() - 1) {
						list.get(i).setAction(action);
					}
				}
			}
		}
	}

	private void setupViews() {
		// 设置每行的列数
		setupGridColumns();

		// 设置默认的加号item
		initDefaultItems();

		// 设置第1-5周的列表适配器
		setupWeek1Adapter();
		setupWeek2Adapter();
		setupWeek3Adapter();
		setupWeek4Adapter();
		setupWeek5Adapter();
	}

	/**
	 * 设置默认的加号item
	 */
	private void initDefaultItems() {
		// 加号item，默认添加到链表的最后
		week1List.add(new StudentEntity());
		week2List.add(new StudentEntity());
		week3List.add(new StudentEntity());
		week4List.add(new StudentEntity());
		week5List.add(new StudentEntity());
		setItemsAction(studentList, false);
	}

	private void setupGridColumns() {
		// 设置每行的列数
		// 每行的列数 = （屏幕 ÷ item的宽度）
		int numColumns = ScreenUtils.getScreenWidth(context) / ScreenUtils.dpToPx(context, 80.0F);
		gridWeek1.setNumColumns(numColumns);
		gridWeek2.setNumColumns(numColumns);
		gridWeek3.setNumColumns(numColumns);
		gridWeek4.setNumColumns(numColumns);
		gridWeek5.setNumColumns(numColumns);
	}

	// 1-5周的列表数据（从上到下进行适配）
	private void setupWeek1Adapter() {
		// Draws week1List: its last position as the add tile and every other position as a student
		// with name and head image.
		week1Adapter = new BaseItemAdapter<StudentEntity>(this, week1List, R.layout.duty_list_item) {
			@Override
			public void convert(ViewHolder holder, final int position, StudentEntity item) {

				RoundImageView userHeadIv = (RoundImageView) holder.findView(R.id.duty_item_head_iv);
				RoundImageView addIv = (RoundImageView) holder.findView(R.id.duty_item_add_icon_iv);
				ImageView deleteIv = (ImageView) holder.findView(R.id.duty_item_delete_iv);
				TextView name = (TextView) holder.findView(R.id.duty_item_name_tv);

				// GridView reuses item views, so the delete icon is hidden first; otherwise a view
				// taken from a student tile could show it on the add tile.
				deleteIv.setVisibility(View.GONE);
				// 先判断是最后加号的item
				if (position == week1List.size() - 1) {
					name.setVisibility(View.GONE);
					userHeadIv.setVisibility(View.GONE);
					addIv.setVisibility(View.VISIBLE);

					// Does nothing until studentList has loaded. Before opening the picker, this
					// week's students lose their add flag in studentList; request code 1 later
					// routes the result back to week1List, and a cancelled pick sets the flags
					// again.
					addIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (studentList != null && studentList.size() > 0) {
								markAdded(week1List, false);
								Intent intent = new Intent(context, DutyAddActivity.class);
								intent.putExtra("studentList", studentList);
								intent.putExtra("chooseStuList", week1List);
								startActivityForResult(intent, 1);
							}
						}
					});

				} else {
					name.setVisibility(View.VISIBLE);
					name.setText(item.getName());

					userHeadIv.setVisibility(View.VISIBLE);
					addIv.setVisibility(View.GONE);
					ImageLoader2.display(item.getImage(), userHeadIv, R.drawable.pub_head_icon, R.drawable.pub_head_icon);

					// The icon follows the action flag, which setItemsAction sets while the
					// title-bar toggle is in delete mode.
					if (item.isAction()) {
						deleteIv.setVisibility(View.VISIBLE);
					} else {
						deleteIv.setVisibility(View.GONE);
					}

					deleteIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// position was captured when this tile was bound; notifyDataSetChanged
							// rebinds every tile, so later clicks use the shifted positions. The
							// student's flags are cleared in studentList before removal so it
							// counts as unassigned again.
							resetStudent(week1List.get(position));
							week1List.remove(position);
							week1Adapter.notifyDataSetChanged();
						}
					});
				}
			}
		};
		gridWeek1.setAdapter(week1Adapter);
	}
	private void setupWeek2Adapter() {
		// Same drawing and handlers as week 1, bound to week2List, week2Adapter and request code
		// 2.
		week2Adapter = new BaseItemAdapter<StudentEntity>(this, week2List, R.layout.duty_list_item) {
			@Override
			public void convert(ViewHolder holder, final int position, StudentEntity item) {

				RoundImageView userHeadIv = (RoundImageView) holder.findView(R.id.duty_item_head_iv);
				RoundImageView addIv = (RoundImageView) holder.findView(R.id.duty_item_add_icon_iv);
				ImageView deleteIv = (ImageView) holder.findView(R.id.duty_item_delete_iv);
				TextView name = (TextView) holder.findView(R.id.duty_item_name_tv);

				deleteIv.setVisibility(View.GONE);
				// 先判断是最后加号的item
				if (position == week2List.size() - 1) {
					name.setVisibility(View.GONE);
					userHeadIv.setVisibility(View.GONE);
					addIv.setVisibility(View.VISIBLE);

					addIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (studentList != null && studentList.size() > 0) {
								markAdded(week2List, false);
								Intent intent = new Intent(context, DutyAddActivity.class);
								intent.putExtra("studentList", studentList);
								intent.putExtra("chooseStuList", week2List);
								startActivityForResult(intent, 2);
							}
						}
					});

				} else {
					name.setVisibility(View.VISIBLE);
					name.setText(item.getName());

					userHeadIv.setVisibility(View.VISIBLE);
					addIv.setVisibility(View.GONE);
					ImageLoader2.display(item.getImage(), userHeadIv, R.drawable.pub_head_icon, R.drawable.pub_head_icon);

					if (item.isAction()) {
						deleteIv.setVisibility(View.VISIBLE);
					} else {
						deleteIv.setVisibility(View.GONE);
					}

					deleteIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resetStudent(week2List.get(position));
							week2List.remove(position);
							week2Adapter.notifyDataSetChanged();
						}
					});
				}
			}
		};
		gridWeek2.setAdapter(week2Adapter);
	}
	private void setupWeek3Adapter() {
		// Same drawing and handlers as week 1, bound to week3List, week3Adapter and request code
		// 3.
		week3Adapter = new BaseItemAdapter<StudentEntity>(this, week3List, R.layout.duty_list_item) {
			@Override
			public void convert(ViewHolder holder, final int position, StudentEntity item) {

				RoundImageView userHeadIv = (RoundImageView) holder.findView(R.id.duty_item_head_iv);
				RoundImageView addIv = (RoundImageView) holder.findView(R.id.duty_item_add_icon_iv);
				ImageView deleteIv = (ImageView) holder.findView(R.id.duty_item_delete_iv);
				TextView name = (TextView) holder.findView(R.id.duty_item_name_tv);

				deleteIv.setVisibility(View.GONE);
				// 先判断是最后加号的item
				if (position == week3List.size() - 1) {
					name.setVisibility(View.GONE);
					userHeadIv.setVisibility(View.GONE);
					addIv.setVisibility(View.VISIBLE);

					addIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (studentList != null && studentList.size() > 0) {
								markAdded(week3List, false);

								Intent intent = new Intent(context, DutyAddActivity.class);
								intent.putExtra("studentList", studentList);
								intent.putExtra("chooseStuList", week3List);
								startActivityForResult(intent, 3);
							}
						}
					});

				} else {
					name.setVisibility(View.VISIBLE);
					name.setText(item.getName());

					userHeadIv.setVisibility(View.VISIBLE);
					addIv.setVisibility(View.GONE);
					ImageLoader2.display(item.getImage(), userHeadIv, R.drawable.pub_head_icon, R.drawable.pub_head_icon);

					if (item.isAction()) {
						deleteIv.setVisibility(View.VISIBLE);
					} else {
						deleteIv.setVisibility(View.GONE);
					}

					deleteIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resetStudent(week3List.get(position));
							week3List.remove(position);
							week3Adapter.notifyDataSetChanged();
						}
					});
				}
			}
		};
		gridWeek3.setAdapter(week3Adapter);
	}
	private void setupWeek4Adapter() {
		// Same drawing and handlers as week 1, bound to week4List, week4Adapter and request code
		// 4.
		week4Adapter = new BaseItemAdapter<StudentEntity>(this, week4List, R.layout.duty_list_item) {
			@Override
			public void convert(ViewHolder holder, final int position, StudentEntity item) {

				RoundImageView userHeadIv = (RoundImageView) holder.findView(R.id.duty_item_head_iv);
				RoundImageView addIv = (RoundImageView) holder.findView(R.id.duty_item_add_icon_iv);
				ImageView deleteIv = (ImageView) holder.findView(R.id.duty_item_delete_iv);
				TextView name = (TextView) holder.findView(R.id.duty_item_name_tv);

				deleteIv.setVisibility(View.GONE);
				// 先判断是最后加号的item
				if (position == week4List.size() - 1) {
					name.setVisibility(View.GONE);
					userHeadIv.setVisibility(View.GONE);
					addIv.setVisibility(View.VISIBLE);

					addIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (studentList != null && studentList.size() > 0) {
								markAdded(week4List, false);

								Intent intent = new Intent(context, DutyAddActivity.class);
								intent.putExtra("studentList", studentList);
								intent.putExtra("chooseStuList", week4List);
								startActivityForResult(intent, 4);
							}
						}
					});

				} else {
					name.setVisibility(View.VISIBLE);
					name.setText(item.getName());

					userHeadIv.setVisibility(View.VISIBLE);
					addIv.setVisibility(View.GONE);
					ImageLoader2.display(item.getImage(), userHeadIv, R.drawable.pub_head_icon, R.drawable.pub_head_icon);

					if (item.isAction()) {
						deleteIv.setVisibility(View.VISIBLE);
					} else {
						deleteIv.setVisibility(View.GONE);
					}

					deleteIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resetStudent(week4List.get(position));
							week4List.remove(position);
							week4Adapter.notifyDataSetChanged();
						}
					});
				}
			}
		};
		gridWeek4.setAdapter(week4Adapter);
	}
	private void setupWeek5Adapter() {
		// Same drawing and handlers as week 1, bound to week5List, week5Adapter and request code
		// 5.
		week5Adapter = new BaseItemAdapter<StudentEntity>(this, week5List, R.layout.duty_list_item) {
			@Override
			public void convert(ViewHolder holder, final int position, StudentEntity item) {

				RoundImageView userHeadIv = (RoundImageView) holder.findView(R.id.duty_item_head_iv);
				RoundImageView addIv = (RoundImageView) holder.findView(R.id.duty_item_add_icon_iv);
				ImageView deleteIv = (ImageView) holder.findView(R.id.duty_item_delete_iv);
				TextView name = (TextView) holder.findView(R.id.duty_item_name_tv);

				deleteIv.setVisibility(View.GONE);
				// 先判断是最后加号的item
				if (position == week5List.size() - 1) {
					name.setVisibility(View.GONE);
					userHeadIv.setVisibility(View.GONE);
					addIv.setVisibility(View.VISIBLE);

					addIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (studentList != null && studentList.size() > 0) {
								markAdded(week5List, false);

								Intent intent = new Intent(context, DutyAddActivity.class);
								intent.putExtra("studentList", studentList);
								intent.putExtra("chooseStuList", week5List);
								startActivityForResult(intent, 5);
							}
						}
					});

				} else {
					name.setVisibility(View.VISIBLE);
					name.setText(item.getName());

					userHeadIv.setVisibility(View.VISIBLE);
					addIv.setVisibility(View.GONE);
					ImageLoader2.display(item.getImage(), userHeadIv, R.drawable.pub_head_icon, R.drawable.pub_head_icon);

					if (item.isAction()) {
						deleteIv.setVisibility(View.VISIBLE);
					} else {
						deleteIv.setVisibility(View.GONE);
					}

					deleteIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resetStudent(week5List.get(position));
							week5List.remove(position);
							week5Adapter.notifyDataSetChanged();
						}
					});
				}
			}
		};
		gridWeek5.setAdapter(week5Adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			// The picker's list replaces studentList as a whole, so the flags carried on its
			// entries become the current ones.
			studentList = (ArrayList<StudentEntity>) data.getSerializableExtra("studentList");

			// The returned list becomes the whole week, so whatever it holds in its last slot is
			// what the grid draws as the add tile.
			ArrayList<StudentEntity> chooseStuList = (ArrayList<StudentEntity>) data.getSerializableExtra("chooseStuList");
			// requestCode is the week number the add tile passed, so it picks which list to
			// replace; any other code changes no week but still reaches submit().
			switch (requestCode) {
				case 1:
					week1List.clear();
					week1List.addAll(chooseStuList);
					week1Adapter.notifyDataSetChanged();
					// Marks the new week's students as added in the just-replaced studentList; in
					// delete mode the new tiles also get delete icons.
					markAdded(week1List, true);
					if (editMode == 2) {
						setItemsAction(week1List, true);
					}
					break;

				case 2:
					week2List.clear();
					week2List.addAll(chooseStuList);
					week2Adapter.notifyDataSetChanged();
					markAdded(week2List, true);
					if (editMode == 2) {
						setItemsAction(week2List, true);
					}
					break;

				case 3:
					week3List.clear();
					week3List.addAll(chooseStuList);
					week3Adapter.notifyDataSetChanged();
					markAdded(week3List, true);
					if (editMode == 2) {
						setItemsAction(week3List, true);
					}
					break;

				case 4:
					week4List.clear();
					week4List.addAll(chooseStuList);
					week4Adapter.notifyDataSetChanged();
					markAdded(week4List, true);
					if (editMode == 2) {
						setItemsAction(week4List, true);
					}
					break;
				case 5:
					week5List.clear();
					week5List.addAll(chooseStuList);
					week5Adapter.notifyDataSetChanged();
					markAdded(week5List, true);
					if (editMode == 2) {
						setItemsAction(week5List, true);
					}
					break;
			}
			// Every accepted pick is saved at once, with all five weeks sent together.
			submit();
		} else if (resultCode == RESULT_CANCELED) {
			// Restores the add flags that the add tile cleared before opening the picker; all five
			// weeks are marked because the request code is not checked on cancel.
			markAdded(week1List, true);
			markAdded(week2List, true);
			markAdded(week3List, true);
			markAdded(week4List, true);
			markAdded(week5List, true);
		}
	}

	/**
	 * 更新添加状态
	 * @param chooseStuList
	 * @param isAdd
	 */
	private void markAdded(ArrayList<StudentEntity> chooseStuList, boolean isAdd) {
		// Runs only when studentList has entries and chooseStuList holds more than its add tile.
		// Matches by id against every element, tile included, and changes only studentList: a week
		// [S7, tile] sets add on the studentList entry whose id equals S7's.
		if (studentList != null && studentList.size() > 0 && chooseStuList != null && chooseStuList.size() > 1) {
			for (int i = 0; i < studentList.size(); i++) {
				for (int j = 0; j < chooseStuList.size(); j++) {
					if (studentList.get(i).getId().equals(chooseStuList.get(j).getId())) {
						studentList.get(i).setAdd(isAdd);
					}
				}
			}
		}
	}

	/**
	 * 去除已选择
	 */
	private void resetStudent(StudentEntity entity) {
		// Every studentList entry with the given id loses both flags; an id with no match changes
		// nothing.
		for (int i = 0; i < studentList.size(); i++) {
			if (studentList.get(i).getId().equals(entity.getId())) {
				studentList.get(i).setChoose(false);
				studentList.get(i).setAdd(false);
			}
		}
	}

	/**
	 * 标记已选择的学生
	 */
	private void markChosen(ArrayList<StudentEntity> chooseStuList) {
		// Same id match as markAdded, but also sets choose on both sides and add on studentList;
		// week entries parsed from data_2 are separate objects from studentList's, so each needs
		// its own flag.
		if (studentList != null && studentList.size() > 0 && chooseStuList != null && chooseStuList.size() > 1) {
			for (int i = 0; i < studentList.size(); i++) {
				for (int j = 0; j < chooseStuList.size(); j++) {
					if (studentList.get(i).getId().equals(chooseStuList.get(j).getId())) {
						chooseStuList.get(j).setChoose(true);
						studentList.get(i).setChoose(true);
						studentList.get(i).setAdd(true);
					}
				}
			}
		}
	}

	@Override
	public void widgetClick(View v) {
		// Tapping duty_ok_tv saves without touching editMode or the delete flags.
		switch (v.getId()) {
			case R.id.duty_ok_tv:
				submit();
				break;
		}
	}

	private void submit() {
		// The names are only logged; the request body is built from ids alone.
		if (loginBean != null) {
			logStudentNames("week1StuList", week1List);
			logStudentNames("week2StuList", week2List);
			logStudentNames("week3StuList", week3List);
			logStudentNames("week4StuList", week4List);
			logStudentNames("week5StuList", week5List);

			// With week 1 holding ids 3 and 7 and the others only their tiles, the body is
			// [[3,7],[],[],[],[]].
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			sb.append(buildIdArray(week1List, false));
			sb.append(buildIdArray(week2List, false));
			sb.append(buildIdArray(week3List, false));
			sb.append(buildIdArray(week4List, false));
			// Only week 5 is built without a trailing comma, so the outer array closes cleanly.
			sb.append(buildIdArray(week5List, true));
			sb.append("]");
			showLoading(getString(R.string.progress_submit));
			TeacherApi.createClean(this, loginBean.getUser_info().getCg_id(), sb.toString());
		}
	}

	private StringBuilder buildIdArray(ArrayList<StudentEntity> chooseList, boolean isLast) {
		StringBuilder stringBuilder = new StringBuilder();
		// The last element is skipped as the add tile and the rest are joined by commas; a list of
		// one element or none gives an empty array. For [S3, S7, tile] with isLast false the
		// result is [3,7], including the comma.
		if (chooseList != null && chooseList.size() > 1) {
			stringBuilder.append("[");
			for (int i = 0; i < chooseList.size() - 1; i++) {
				if (i == chooseList.size() - 2) {
					stringBuilder.append(chooseList.get(i).getId());
				} else {
					stringBuilder.append(chooseList.get(i).getId() + ",");
				}
			}

			if (!isLast) {
				stringBuilder.append("],");
			} else {
				stringBuilder.append("]");
			}
		} else {
			if (!isLast) {
				stringBuilder.append("[],");
			} else {
				stringBuilder.append("[]");
			}
		}
		return stringBuilder;
	}

	private void logStudentNames(String tag, ArrayList<StudentEntity> chooseList) {
		// Logs each student's name under the given tag, skipping the add tile; a list with only
		// the tile logs nothing.
		if (chooseList != null && chooseList.size() > 1) {
			for (int i = 0; i < chooseList.size(); i++) {
				if (i != chooseList.size() - 1) {
					Logger.errorTagged(tag, "" + chooseList.get(i).getName());
				}
			}
		}
	}

	@Override
	protected void onMessageResult(String status, int action, String result, Object obj) {
		// Runs for both actions, closing the indicator shown by loadDutyData or submit.
		hideLoading();
		switch (action) {
			case 8215:
			// Cleared before the status check, so a failed or empty response leaves studentList
			// empty and the toggle and add tiles inactive.
			studentList.clear();
				if ("200".equals(status)) {
					if(StringUtils.isEmpty(result)){
						return;
					}
					try{
						JSONObject jsonObject = new JSONObject(result);
						String st = jsonObject.optString("status");
						String msg = jsonObject.optString("msg");
						if(st!=null){
							if(st.equals("success")){
								JSONArray jsonArray = null;
								if(jsonObject.has("data")){
									jsonArray = jsonObject.optJSONArray("data");
									// Parsed before data_2 so that parseWeekStudents syncs flags
									// against this fresh studentList.
									studentList = (ArrayList<StudentEntity>)GsonUtil.parseObject(jsonArray,StudentEntity.class);
								}
								if(jsonObject.has("data_2")){
									jsonArray = jsonObject.optJSONArray("data_2");
									parseWeekStudents(jsonArray);
								}
							}else{
								if(!StringUtils.isEmpty(msg)){
									// When the body's status is not success, its msg, if any, is
									// shown instead.
									ToastUtils.show(msg);
								}
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				} else {
					if(!StringUtils.isEmpty(result)){
						ToastUtils.show(result);
					}
				}
				break;

			case 8216:
				if ("200".equals(status)) {
					ToastUtils.show(getString(R.string.toast_action_succeed));
				} else {
					// A failed save fetches students and assignments again, so the grids can be
					// rebuilt from what the server holds.
					loadDutyData();
					if(!StringUtils.isEmpty(result)){
						ToastUtils.show(result);
					}
				}
				break;
		}
	}

	/**
	 * Week assignments come as strings "1" to "5", and any other value is ignored. The weeks are
	 * emptied down to their placeholders, then each student is inserted just before its week's
	 * placeholder so the add tile stays last. The flags are then synced both ways with studentList
	 * before the grids are refreshed.
	 */
	private void parseWeekStudents(JSONArray jsonArray) {
		if(jsonArray!=null){
			ArrayList<StudentEntity> weekStudents = (ArrayList<StudentEntity>)GsonUtil.parseObject(jsonArray, StudentEntity.class);
			// A missing or empty assignment array leaves every week as it was.
			if(weekStudents!=null && weekStudents.size() > 0){
				// A reload replaces the weeks: each is emptied down to its placeholder first.
				week1List.subList(0, week1List.size() - 1).clear();
				// Each list must still hold its placeholder here: on an empty list size() - 1 is
				// -1 and subList throws.
				week2List.subList(0, week2List.size() - 1).clear();
				week3List.subList(0, week3List.size() - 1).clear();
				week4List.subList(0, week4List.size() - 1).clear();
				week5List.subList(0, week5List.size() - 1).clear();
				// Inserting at size() - 1 keeps server order: week 3 [tile] becomes [S1, tile],
				// then [S1, S2, tile]. A week value outside 1 to 5 matches no branch.
				for(int i = 0; i < weekStudents.size(); i++){
					if(weekStudents.get(i).getWeek().equals("1")){
						week1List.add(week1List.size() - 1, weekStudents.get(i));
					}
					if(weekStudents.get(i).getWeek().equals("2")){
						week2List.add(week2List.size() - 1, weekStudents.get(i));
					}
					if(weekStudents.get(i).getWeek().equals("3")){
						week3List.add(week3List.size() - 1, weekStudents.get(i));
					}
					if(weekStudents.get(i).getWeek().equals("4")){
						week4List.add(week4List.size() - 1, weekStudents.get(i));
					}
					if(weekStudents.get(i).getWeek().equals("5")){
						week5List.add(week5List.size() - 1, weekStudents.get(i));
					}
				}
				
				// The week entries and studentList entries are matched by id, so the flags on each
				// side are set here before the grids redraw.
				markAdded(week1List, true);
				markAdded(week2List, true);
				markAdded(week3List, true);
				markAdded(week4List, true);
				markAdded(week5List, true);
				
				markChosen(week1List);
				markChosen(week2List);
				markChosen(week3List);
				markChosen(week4List);
				markChosen(week5List);
				
				// All five lists changed in place, so every grid is redrawn.
				week1Adapter.notifyDataSetChanged();
				week2Adapter.notifyDataSetChanged();
				week3Adapter.notifyDataSetChanged();
				week4Adapter.notifyDataSetChanged();
				week5Adapter.notifyDataSetChanged();
			}
		}
	}
}
