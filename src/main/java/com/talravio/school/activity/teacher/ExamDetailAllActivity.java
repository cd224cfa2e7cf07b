/*
 * Builds a score table for one exam and lets the teacher send all the grades as one bulk notice.
 * initWidget sets up the title bar, header and adapter, then asks for the exam detail. The reply
 * for request code 521 clears the three lists, rebuilds them in parseDetailJson, and refreshes the
 * adapter, the send button and the empty state. The reply for code 529 marks every row as
 * notified. Row 0 of stuGradeList is a blank header row. For that row the adapter draws the names
 * in columnList; for every other row it draws the row's own list. Both must keep the same order:
 * rank, name, each course, total.
 */
package com.talravio.school.activity.teacher;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.ExamEntity;
import com.talravio.school.entity.ExamStuEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.GsonUtil;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.title.TitleBar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class ExamDetailAllActivity extends BaseActivity {

	@ViewInject(id = R.id.exam_detail_title)
	private TextView titleView;
	@ViewInject(id = R.id.exam_detail_class)
	private TextView classView;
	@ViewInject(id = R.id.exam_detail_time)
	private TextView timeView;
	@ViewInject(id = R.id.exam_detail_lv)
	private ListView listView;
	@ViewInject(id = R.id.exam_detail_all_emptylayout)
	private EmptyLayout emptyLayout;

	private LoginBean loginUser;
	private BaseItemAdapter<ExamStuEntity> adapter;
	private ExamEntity examEntity;

	/**
	 * Students from the "student_id" array. Rows are built in this order before sorting, so
	 * students with equal totals keep this order.
	 */
	private ArrayList<ExamStuEntity> studentList = new ArrayList<ExamStuEntity>();
	/**
	 * Column titles: rank, name, the course names from "course_name", then the total. The courses
	 * therefore sit at indices 2 to size-2.
	 */
	private ArrayList<ExamStuEntity> columnList = new ArrayList<ExamStuEntity>();
	/**
	 * Rows the adapter shows, with the header placeholder at index 0 once data exists. The same
	 * list is also sent with the bulk notice.
	 */
	private ArrayList<ExamStuEntity> stuGradeList = new ArrayList<ExamStuEntity>();

	// 列数，如果超出屏幕则不使用weiht策略显示，滚动
	private int fixedColumnCount = 0;

	@Override
	public void initLayout() {
		setContentView(R.layout.exam_detail_all_activity);
	}

	@Override
	public void initData() {
		loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
		examEntity = (ExamEntity) getIntent().getSerializableExtra("examEntity");
	}

	@Override
	public void initWidget() {
		initSendButton();
		fillHeader();
		loadDetail(false);
		initEvents();
	}

	private void initEvents() {
	}

	/**
	 * isRefresh true skips the loading dialog, as the empty-layout retry does. With no user or no
	 * exam nothing is requested.
	 */
	private void loadDetail(boolean isRefresh) {
		if (loginUser == null || examEntity == null) {
			return;
		}
		if (!isRefresh) {
			showDefaultLoading();
		}
		TeacherApi.readExam(this, examEntity.getId(), examEntity.getType());
	}

	/**
	 * Called again after every reply so the right-hand text color follows the current notify
	 * flags. Before any data arrives the list is empty, so it starts gray. A tap sends only while
	 * some row is still unnotified.
	 */
	private void initSendButton() {
		TitleBar titleBar = TitleBarHelper.createExamDetailTitle(this);
		titleBar.setRightClickListener(new TitleBar.OnRightClickListener() {
			@Override
			public void onClick(View v, Object... parameter) {
				if (!isAllNotified()) {
					showDefaultLoading();
					TeacherApi.pushBulkNotice(ExamDetailAllActivity.this, stuGradeList, loginUser.getUser_info().getId(),
							examEntity.getId(), examEntity.getTitle());
				}
			}
		});
		if (isAllNotified()) {
			titleBar.setRightTextColor(R.color.gray_8a);
		} else {
			titleBar.setRightTextColor(R.color.blue_36);
		}
		titleBar.apply();
	}

	/**
	 * An empty list counts as all notified. Only the exact string "0" counts as not notified; null
	 * or any other value counts as notified.
	 */
	private boolean isAllNotified() {
		boolean isAllRead = true;
		if (stuGradeList != null && stuGradeList.size() > 0) {
			for (int i = 0; i < stuGradeList.size(); i++) {
				if (stuGradeList.get(i).getIs_notify()!=null&&stuGradeList.get(i).getIs_notify().equals("0")) {
					isAllRead = false;
					break;
				}
			}
		}
		return isAllRead;
	}
	
	private void fillHeader() {
		if (examEntity != null) {
			titleView.setText(examEntity.getTitle());
			classView.setText(examEntity.getRemark());
			// exam_time holds seconds; multiplying by 1000 gives the milliseconds the formatter
			// takes, e.g. 1700000000 becomes 1700000000000.
			timeView.setText(DateUtil.formatChineseDate(Long.valueOf(examEntity.getExam_time()) * 1000));
		}
		initAdapter();
	}

	private void initAdapter() {
		// The adapter holds the stuGradeList instance. parseDetailJson only adds to that list,
		// never replaces it, so setItems in onMessageResult rebinds the same list.
		adapter = new BaseItemAdapter<ExamStuEntity>(this, stuGradeList, R.layout.exam_stu_all_list_item) {
			@Override
			public void convert(ViewHolder holder, int position, ExamStuEntity item) {
				try {
					Logger.errorTagged("总成绩单", position + "");
					LinearLayout ll = (LinearLayout) holder.findView(R.id.exam_stu_all_item_ll);
					ll.removeAllViews();

					// The header row ignores its item and takes its text from columnList.
					if (position == 0) {
						for (int i = 0; i < columnList.size(); i++) {
							TextView tv = new TextView(context);
							tv.setMinWidth(160);
							tv.setGravity(android.view.Gravity.CENTER);
							tv.setText(columnList.get(i).getName());
							tv.setTextColor(ContextCompat.getColor(context, R.color.gray_1b));
							tv.setTextSize(16);
							// With a fixed column count, every cell gets the same weight, so the
							// spare row width is shared equally. At 0, each cell is a fixed 80dp.
							if (fixedColumnCount > 0) {
								tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT, fixedColumnCount));
							} else {
								tv.setLayoutParams(new LinearLayout.LayoutParams(
										ScreenUtils.dpToPx(context, 80), LinearLayout.LayoutParams.WRAP_CONTENT));
							}
							// The rank column always ends up 36dp wide; this replaces the params
							// set just above.
							if (i == 0) {
								tv.setLayoutParams(new LinearLayout.LayoutParams(
										ScreenUtils.dpToPx(context, 36), LinearLayout.LayoutParams.WRAP_CONTENT));
							}

							ll.addView(tv);
							ll.setBackgroundResource(R.color.gray_f8);
						}
					} else {
						ll.setBackgroundResource(R.color.white);
						// Rows from parseDetailJson have exactly columnList.size() cells. The
						// bound check only guards a shorter list.
						ArrayList<ExamStuEntity> array = item.getList();
						for (int i = 0; i < columnList.size(); i++) {
							if (i < array.size()) {
								ExamStuEntity entity = array.get(i);

								TextView tv = new TextView(context);
								tv.setMinWidth(160);
								tv.setGravity(android.view.Gravity.CENTER);
								tv.setTextSize(16);
								tv.setTextColor(ContextCompat.getColor(context, R.color.gray_1b));
								if (i == 0) {
									// The rank is the list position. The header takes position 0
									// and rows are sorted highest first, so position 1 is the top
									// total; equal totals still get different ranks.
									tv.setText(position + "");
								} else if (i == 1) {
									tv.setText(entity.getStudent_name());
								} else if (i == columnList.size() - 1) {
									tv.setText(entity.getSum_grade());
									tv.setTextColor(ContextCompat.getColor(context, R.color.blue_36));
								} else {
									tv.setText(entity.getGrade());
									// A missing or non-numeric grade shows gray.
									boolean failing = false;
									try {
										// Below 60 shows red: "59.5" is red, "60" is gray.
										failing = Double.valueOf(entity.getGrade()) < 60;
									} catch (Exception e) {
									}
									if (failing) {
										tv.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
									} else {
										tv.setTextColor(ContextCompat.getColor(context, R.color.gray_1b));
									}
								}
								if (fixedColumnCount > 0) {
									tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
											LinearLayout.LayoutParams.WRAP_CONTENT, fixedColumnCount));
								} else {
									tv.setLayoutParams(new LinearLayout.LayoutParams(
											ScreenUtils.dpToPx(context, 80), LinearLayout.LayoutParams.WRAP_CONTENT));
								}
								if (i == 0) {
									tv.setLayoutParams(new LinearLayout.LayoutParams(
											ScreenUtils.dpToPx(context, 36), LinearLayout.LayoutParams.WRAP_CONTENT));
								}
								ll.addView(tv);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		listView.setAdapter(adapter);
	}

	@Override
	public void widgetClick(View v) {
	}

	@Override
	protected void onMessageResult(String status, int requestCode, String msg, Object obj) {
		hideLoading();
		switch (requestCode) {
		case 521:
			// Clearing before parsing means a failed or unparsable reply leaves an empty table and
			// shows the empty layout.
			studentList.clear();
			columnList.clear();
			stuGradeList.clear();
			if ("200".equals(status)) {
				if (msg != null) {
					parseDetailJson(msg);
				}
			} else {
				if (!StringUtils.isEmpty(msg)) {
					ToastUtils.show(msg);
				}
			}
			adapter.setItems(stuGradeList);

			initSendButton();
			updateEmptyState();
			break;
		case 529:
			if ("200".equals(status)) {
				// After a successful send, each row is set to "1" locally. The button then turns
				// gray without a reload.
				ToastUtils.show(getString(R.string.exam_detail_toast_send_succeed));
				if (stuGradeList != null && stuGradeList.size() > 0) {
					for (ExamStuEntity entity : stuGradeList) {
						entity.setIs_notify("1");
					}
				}
				initSendButton();
			} else {
				if (!StringUtils.isEmpty(msg)) {
					ToastUtils.show(msg);
				}
			}
			updateEmptyState();
			break;
		default:
			break;
		}
	}

	/**
	 * Accepts the body only when its own "status" is "success", on top of the "200" checked by the
	 * caller. Example: courses A and B give columns [rank, name, A, B, total], size 5, with
	 * courses at k = 2 and 3.
	 */
	private void parseDetailJson(String msg) {
		try {
			JSONObject json = new JSONObject(msg);
			String status = json.optString("status");
			String info = json.optString("msg");
			if ("success".equals(status)) {
				JSONObject data = json.optJSONObject("data");
				ArrayList<ExamStuEntity> gradeList = (ArrayList<ExamStuEntity>) GsonUtil.parseObject(data.optJSONArray("all"), ExamStuEntity.class);// 成绩表数据
				columnList = (ArrayList<ExamStuEntity>) GsonUtil.parseObject(data.optJSONArray("course_name"),
						ExamStuEntity.class);// 表头数据
				if (columnList != null) {
					ExamStuEntity entity1 = new ExamStuEntity();
					entity1.setName(getString(R.string.exam_detail_column_rank));
					columnList.add(0, entity1);
					ExamStuEntity entity2 = new ExamStuEntity();
					entity2.setName(getString(R.string.exam_detail_column_name));
					columnList.add(1, entity2);
					ExamStuEntity entity3 = new ExamStuEntity();
					entity3.setName(getString(R.string.exam_detail_column_sum));
					columnList.add(entity3);
				}
				studentList = (ArrayList<ExamStuEntity>) GsonUtil.parseObject(data.optJSONArray("student_id"),
						ExamStuEntity.class);// 学生列表

				// 计算所有成绩
				if (studentList != null && studentList.size() > 0) {
					if (gradeList != null && gradeList.size() > 0) {
						for (int i = 0; i < studentList.size(); i++) {
							// A student with no grade record gets no row at all.
							if (!containsStudent(studentList.get(i).getStu_id(), gradeList)) {
								continue;
							}
							ExamStuEntity itemEntity = new ExamStuEntity();
							ArrayList<ExamStuEntity> row = new ArrayList<ExamStuEntity>();
							// One cell per course column; a course without a grade stays blank.
							for (int k = 2; k < columnList.size() - 1; k++) {
								row.add(new ExamStuEntity());
							}
							// The name and notify flag come from the student's last matching grade
							// record. "1" stays only if no record matches.
							String stuName = null;
							String isNotify = "1";
							BigDecimal total = BigDecimal.ZERO;
							for (int j = 0; j < gradeList.size(); j++) {
								// Each grade goes into the cell of its course's column.
								if (studentList.get(i).getStu_id().equals(gradeList.get(j).getStu_id())) {
									for (int k = 2; k < columnList.size() - 1; k++) {
										// Grades are placed by course-name text. A record for a
										// course missing from columnList gets no cell but still
										// adds to the total. With two records for one course, the
										// later one fills the cell and both are summed.
										if (columnList.get(k).getName().equals(gradeList.get(j).getCourse_name())) {
											// The offset is k-2 because rank and name are not in
											// the row yet. Inserting them below shifts every
											// course cell to index k, matching columnList.
											row.set(k - 2, gradeList.get(j));
										}
									}
									stuName = gradeList.get(j).getStudent_name();
									isNotify = gradeList.get(j).getIs_notify();

									// Added exactly: 89.5 and 90.5 give 180. A non-numeric grade
									// is left out of the total.
									try {
										total = total.add(new BigDecimal(gradeList.get(j).getGrade()));
									} catch (Exception e) {
									}
								}
							}
							itemEntity.setStu_id(studentList.get(i).getStu_id());
							itemEntity.setStudent_name(stuName);
							itemEntity.setIs_notify(isNotify);

							// Placeholders for the rank and name columns; the renderer uses the
							// position for rank and student_name for name.
							ExamStuEntity entity1 = new ExamStuEntity();
							entity1.setStudent_name(stuName);
							row.add(0, entity1);
							ExamStuEntity entity2 = new ExamStuEntity();
							entity2.setStudent_name(stuName);
							row.add(1, entity2);
							ExamStuEntity entity3 = new ExamStuEntity();
							// BigDecimal keeps the scale of its inputs: "90" and "85" give "175",
							// "90" and "85.5" give "175.5". A student with no numeric grade gets
							// "0".
							entity3.setSum_grade(total + "");
							row.add(entity3);
							itemEntity.setSum_grade(total + "");

							itemEntity.setList(row);
							stuGradeList.add(itemEntity);
						}
					}
				}
				// Sorting happens before the header placeholder is inserted, so the header stays
				// at the top.
				sortByTotal();

				if (columnList != null) {// 定义列数，如果超出屏幕就不在用wight策略
					int screenWidth = ScreenUtils.getScreenWidth(this);
					// Integer division: a 1080px screen with 80dp = 240px gives 4. Three columns
					// then use weights, while four or more get fixed 80dp cells.
					if (columnList.size() < (screenWidth / ScreenUtils.dpToPx(context, 80))) {// 在显示范围内，使用weight策略
						fixedColumnCount = columnList.size();
					} else {// 超出显示范围，weight策略无效
						fixedColumnCount = 0;
					}
				}

				// The header is added only when rows exist, so an empty result shows the empty
				// layout rather than a lone header.
				if (stuGradeList != null && stuGradeList.size() > 0) {
					stuGradeList.add(0, new ExamStuEntity());
				}
			} else {
				if (!StringUtils.isEmpty(info)) {
					ToastUtils.show(info);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sortByTotal() {
		// Collections.sort is stable, so equal totals keep studentList order.
		Collections.sort(stuGradeList, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareSum((ExamStuEntity) lhs, (ExamStuEntity) rhs);
			}

			// Orders rows by total, highest first, 213.5 before 213. A total that does not parse
			// makes the pair compare as equal.
			public int compareSum(ExamStuEntity lhs, ExamStuEntity rhs) {
				int result = 0;
				try {
					result = Double.compare(Double.valueOf(rhs.getSum_grade()), Double.valueOf(lhs.getSum_grade()));
				} catch (Exception e) {
				}
				return result;
			}
		});
	}

	/**
	 * Linear scan used by parseDetailJson. Across all students the search costs students × grade
	 * records.
	 */
	private boolean containsStudent(String stuId, ArrayList<ExamStuEntity> gradeList) {
		boolean found = false;
		for (ExamStuEntity entity : gradeList) {
			if (stuId.equals(entity.getStu_id())) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * With no network, a tap opens the system settings. Otherwise a tap reloads without the
	 * loading dialog.
	 */
	private void updateEmptyState() {
		if (stuGradeList != null && stuGradeList.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);

			if (!NetworkUtil.isNetworkConnected(context)) {
				emptyLayout.setErrorType(1);
				emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SystemHelper.openSettings(activity);
					}
				});
			} else {
				emptyLayout.setErrorType(3);
				emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
				emptyLayout.setErrorMessage(getString(R.string.empty_no_exam_score_info));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadDetail(true);
					}
				});
			}
		}
	}

}
