/*
 * Lists a bound child's exam results for a parent, with one popup for switching child and another
 * for filtering by course. initWidget fills kids from the logged-in user and then requests the
 * child's courses and exams. Replies come back through onMessageResult: 275 rebuilds the course
 * list, and 520 groups, sorts and shows the exams. Both popups share one PopupWindow field and one
 * pair of slide animations; picking an entry sets needReload, and the slide-out's end handler
 * dismisses the popup and then reloads. selectedKid, selectedCourse and courseChanged decide which
 * ids requestExamList sends, and updateEmptyState swaps the list for an empty or offline message.
 */
package com.talravio.school.activity.parents;

import android.annotation.TargetApi;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.CourseEntity;
import com.talravio.school.entity.ExamStuEntity;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.HorizontalListView;
import com.talravio.school.view.IListView;
import com.talravio.school.view.PhotoPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ParentsExamListActivity extends BaseActivity {
	@ViewInject(id = R.id.parents_exam_list_back_iv, click = true)
	private ImageView backIv;
	@ViewInject(id = R.id.parents_exam_list_kids_ll, click = true)
	private LinearLayout kidsLayout;
	@ViewInject(id = R.id.parents_exam_list_kids_tv)
	private TextView kidsTv;
	@ViewInject(id = R.id.parents_exam_list_arrow_iv)
	private ImageView arrowIv;
	@ViewInject(id = R.id.parents_exam_list_course_filter_iv, click = true)
	private ImageView courseFilterIv;

	@ViewInject(id = R.id.exam_list_scrollview)
	private PullToRefreshScrollView scrollView;
	@ViewInject(id = R.id.exam_list_listview)
	private IListView listView;
	@ViewInject(id = R.id.exam_list_emptylayout)
	private EmptyLayout emptyLayout;

	/**
	 * Set only by loadPushIntent, which runs from onNewIntent; a non-null pushData there triggers
	 * a reload of the exam list.
	 */
	private JpushEntity pushData;
	private LoginBean user;
	private BaseItemAdapter<ExamStuEntity> examAdapter;
	/**
	 * Shared by both popups: slide-in plays when a popup opens, and slide-out plays before every
	 * close, with its end handler doing the actual dismiss.
	 */
	private TranslateAnimation slideInAnim, slideOutAnim;
	/**
	 * Null whenever no popup is open, because the slide-out end handler dismisses the window and
	 * clears this field, so each show builds a fresh window.
	 */
	private PhotoPopupWindow kidsPopup;

	private ArrayList<StudentEntity> kids = new ArrayList<>();
	private ArrayList<ExamStuEntity> exams = new ArrayList<>();
	private ArrayList<CourseEntity> courses = new ArrayList<>();
	/**
	 * selectedKid indexes kids, with -1 meaning none; selectedCourse indexes courses, which after
	 * a load starts with the added "all" entry, so 0 picks it.
	 */
	private int selectedKid = -1, selectedCourse = 0;
	/**
	 * Stays false until a course is picked; while false, requestExamList sends course id "-1"
	 * whatever selectedCourse holds, and once set it is never reset.
	 */
	private boolean courseChanged = false;

	/**
	 * Set true only by a popup item click and reset by each show, so closing through the outside
	 * area does not reload.
	 */
	private boolean needReload = false;
	private int pushType = -1;

	@Override
	public void initLayout() {
		setContentView(R.layout.parents_exam_list_activity);
	}

	@Override
	public void initData() {
		user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
		// Defaults to 0, the first bound child, when the caller passes no position.
		selectedKid = getIntent().getIntExtra("intent_position", 0);
	}

	private void loadPushIntent() {
		pushType = getIntent().getIntExtra("intent.push.type", -1);
		pushData = (JpushEntity) getIntent().getSerializableExtra("intent.push.data");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent, which loadPushIntent then reads.
		setIntent(intent);
		loadPushIntent();
		if (pushData != null) {
			requestExamList();
		}
	}

	@Override
	public void initWidget() {
		// initViews fills kids from the logged-in user, so it must run before both requests. While
		// kids is still empty, or no kid is selected (-1), neither request sends anything.
		initViews();
		requestCourses();
		requestExamList();
	}

	private void bindClicks() {
		backIv.setOnClickListener(this);
		kidsLayout.setOnClickListener(this);
		courseFilterIv.setOnClickListener(this);
	}

	/**
	 * 获取当前孩子的课程列表
	 */
	private void requestCourses() {
		// Sends nothing when no child is available; the reply arrives in onMessageResult under
		// 275.
		if (kids != null && kids.size() > 0 && selectedKid != -1) {
			PatriarchApi.getCourse(this, kids.get(selectedKid).getId());
		}
	}

	private void requestExamList() {
		// Shows the loading view and asks for the selected child's exams; the reply arrives under
		// 520, which hides it again. Does nothing without a logged-in user and only toasts when no
		// child is bound.
		if (this.user != null) {
			if (kids != null && kids.size() > 0 && selectedKid != -1) {
				showDefaultLoading();
				// Example: after courses load as [all(-1), Math, English, unified(0)] and English
				// is picked, selectedCourse is 2 and English's id is sent; before any pick, "-1"
				// is sent.
				String courseId = "-1";
				if (courseChanged) {
					if (courses != null && courses.size() > 0) {
						courseId = courses.get(selectedCourse).getId();
					}
				}
				PatriarchApi.getExamStu(this, kids.get(selectedKid).getId(), courseId);
			} else {
				ToastUtils.show(getString(R.string.toast_not_bind_kids));
			}
		}
	}

	private void initAnimations() {
		// Both animations move along Y by the view's own height over 300 ms: slide-in goes from
		// -1.0 (one height above) to 0, and slide-out does the reverse; fillAfter keeps the end
		// position drawn.
		slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideInAnim.setDuration(300);
		slideInAnim.setFillAfter(true);

		slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		slideOutAnim.setDuration(300);
		slideOutAnim.setFillAfter(true);
		slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The popup is closed only here, after the slide-out finishes, so it visibly
				// retracts first; a reload follows only when an entry was picked.
				if (kidsPopup != null){
					kidsPopup.dismiss();
					kidsPopup = null;
				}
				if (needReload){
					requestExamList();
				}
			}
		});
	}

	private void initViews() {
		initAnimations();
		bindClicks();

		setupRefresh();
		setupAdapter();

		// kids is replaced by the user's list. With no bound children, the label and the empty
		// view say so, requestCourses sends nothing and requestExamList only toasts.
		if (user != null && user.getBind_chidren() != null) {
			kids = user.getBind_chidren();
			if (kids != null && kids.size() > 0 && selectedKid != -1){
				kidsTv.setText(kids.get(selectedKid).getName());
			} else {
				kidsTv.setText(getString(R.string.toast_not_bind_kids));
				updateEmptyState();
			}
		}
	}

	/** 下上拉刷新设置 */
	private void setupRefresh() {
		// Both pull directions reload the whole list, since there is no paging; courses are
		// fetched again only if none have loaded.
		scrollView.setMode(PullToRefreshBase.Mode.BOTH);
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				requestExamList();
				if (courses == null || courses.size() <= 0) {
					requestCourses();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				requestExamList();
				if (courses == null || courses.size() <= 0) {
					requestCourses();
				}
			}

		});
	}

	private void setupAdapter() {
		examAdapter = new BaseItemAdapter<ExamStuEntity>(
				this, exams, R.layout.parents_exam_list_item) {
			@Override
			public void convert(ViewHolder holder, int position, ExamStuEntity entity) {
				holder.setText(R.id.exam_item_title, entity.getTitle());
				// exam_time is multiplied by 1000, so it is treated as seconds and turned into the
				// milliseconds the date formatter gets.
				holder.setText(R.id.exam_item_time,
						DateUtil.formatChineseDate(Long.valueOf(entity.getExam_time()) * 1000));

				LinearLayout singleLayout = holder.findView(R.id.parents_exam_item_single_ll);
				LinearLayout allLayout = holder.findView(R.id.parents_exam_item_all_ll);
				// A non-empty sub-list marks a grouped exam built in onMessageResult: the row
				// shows totals and ranks plus one cell per course. Otherwise the row shows the
				// single course's score and rank.
				if (entity.getList() != null && entity.getList().size() != 0){
					singleLayout.setVisibility(View.GONE);
					allLayout.setVisibility(View.VISIBLE);
					holder.setText(R.id.all_sum_score_tv, entity.getSum_grade());
					holder.setText(R.id.all_class_rank_tv, entity.getClass_grade_ranking());
					holder.setText(R.id.all_grade_rank_tv, entity.getRanking());
					HorizontalListView courseListView = holder.findView(R.id.parents_exam_item_course_lv);
					courseListView.setAdapter(new BaseItemAdapter<ExamStuEntity>(
							context, entity.getList(), R.layout.course_score_item) {
						@Override
						public void convert(ViewHolder holder, int position, ExamStuEntity entity) {
							holder.setText(R.id.course_name_tv, entity.getCourse_name());
							TextView scoreTv = holder.findView(R.id.course_score_tv);
							scoreTv.setText(entity.getGrade());
							// The grade string is parsed as an integer, and scores below 60 are
							// red: "59" is red, "60" is gray.
							if (Integer.valueOf(entity.getGrade()) < 60){
								scoreTv.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
							} else {
								scoreTv.setTextColor(ContextCompat.getColor(context, R.color.gray_8a));

							}
						}
					});
				} else {
					singleLayout.setVisibility(View.VISIBLE);
					allLayout.setVisibility(View.GONE);
					holder.setText(R.id.single_subject_tv, entity.getCourse_name());
					holder.setText(R.id.single_score_tv, entity.getGrade());
					holder.setText(R.id.single_rank_tv, entity.getRanking());
				}
			}
		};
		listView.setAdapter(examAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			}
		});
	}

	@Override
	public void widgetClick(View v) {
		switch (v.getId()) {
			case R.id.parents_exam_list_back_iv:
				finish();
				break;
			case R.id.parents_exam_list_kids_ll:
				if (kids != null && kids.size() > 0){
					showKidsPopup();
				}
				break;
			case R.id.parents_exam_list_course_filter_iv:
				if (courses != null && courses.size() > 0){
					showCoursePopup();
				} else {
					// With no courses yet, a tap only requests them; the popup opens on a later
					// tap, once 275 has filled the list.
					requestCourses();
				}
			default:
				break;
		}
	}

	@Override
	protected void onMessageResult(String code, int what, String res, Object obj) {
		// Runs for every reply, so the pull-to-refresh indicator stops whichever request finished.
		scrollView.onRefreshComplete();
		switch (what) {
			// 课程列表
			case 275:
				// Cleared first, so a failed reply leaves an empty list and the next filter tap
				// fetches again.
				courses.clear();
				if ("200".equals(code)) {
					if (obj != null){
						courses = (ArrayList<CourseEntity>) obj;
						// The reply list is wrapped with an "all" entry (id "-1") in front and a
						// "unified" entry (id "0") at the end; e.g. [Math, English] becomes [all,
						// Math, English, unified], four entries.
						CourseEntity allCourses = new CourseEntity();
						allCourses.setId("-1");
						allCourses.setName(getString(R.string.exam_type_all));
						courses.add(0, allCourses);

						CourseEntity unifiedCourse = new CourseEntity();
						unifiedCourse.setId("0");
						unifiedCourse.setName(getString(R.string.exam_type_unified));
						courses.add(unifiedCourse);
					}
				} else {
					if (!StringUtils.isEmpty(res)) {
						ToastUtils.show(res);
					}
				}
				break;

			// 考试成绩列表
			case 520:
				// Pairs with showDefaultLoading in requestExamList.
				hideLoading();
				exams.clear();
				if ("200".equals(code)) {
					if (obj != null) {
						exams = (ArrayList<ExamStuEntity>) obj;
						if (exams != null){
							// Rows sharing an id belong to one exam: each id maps to its rows,
							// then one entry per id is kept. Example: ids A, A, B give two
							// entries; A's first row carries both A rows in its list, and B stays
							// single.
							Map<String, ArrayList<ExamStuEntity>> map = new HashMap<>();
							for (ExamStuEntity entity : exams){
								if (map.containsKey(entity.getId())){
									map.get(entity.getId()).add(entity);
								}
								else {
									ArrayList<ExamStuEntity> tempList = new ArrayList<>();
									tempList.add(entity);
									map.put(entity.getId(), tempList);
								}
							}
							exams.clear();
							for(ArrayList<ExamStuEntity> list : map.values()){
								if (list.size() == 1){
									exams.add(list.get(0));
								} else {
									ExamStuEntity entity = list.get(0);
									entity.setList(list);
									exams.add(entity);
								}
							}
							// HashMap order is arbitrary, so the entries are then sorted with the
							// newest exam_time first.
							Collections.sort(exams,new Comparator<ExamStuEntity>() {
								@Override
								public int compare(ExamStuEntity lhs, ExamStuEntity rhs) {
									return (int) (Long.valueOf(rhs.getExam_time()) -
											Long.valueOf(lhs.getExam_time()));
								}
							});
							// exams now refers to the reply's list rather than the one the adapter
							// was built with, so it is handed to the adapter again.
							examAdapter.setItems(exams);
						}
					}
				} else {
					if (!StringUtils.isEmpty(res)) {
						ToastUtils.show(res);
					}
				}
				// Runs on success and failure alike, so an error reply also shows the empty view.
				updateEmptyState();
				break;
			default:
				break;
		}
	}

	@TargetApi(19)
	private void showKidsPopup() {
		// Reset so that closing through the outside area, without picking, does not reload.
		needReload = false;
		if (kidsPopup == null){
			kidsPopup = new PhotoPopupWindow(context, R.layout.kids_pop_layout);
		}

		final LinearLayout outLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_outlayout);
		LinearLayout disLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_dislayout);
		final ListView listView = (ListView) kidsPopup.findView(R.id.kids_pop_lv);
		listView.setAdapter(new BaseItemAdapter<StudentEntity>(
				this, kids, R.layout.class_list_item_pop) {
			@Override
			public void convert(ViewHolder holder, final int position, StudentEntity entity) {
				TextView nameTv = holder.findView(R.id.class_item_name);
				nameTv.setText(entity.getName());
				// The current child is drawn white on blue; the others use the gray/blue
				// selectors.
				if (selectedKid == position){
					nameTv.setTextColor(ContextCompat.getColor(context, R.color.white));
					nameTv.setBackgroundResource(R.drawable.blue_shape_radius_default);
				} else {
					nameTv.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
					nameTv.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
				}
				nameTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The label changes at once, while the reload waits for the slide-out's
						// end handler.
						selectedKid = position;
						kidsTv.setText(kids.get(selectedKid).getName());
						outLayout.startAnimation(slideOutAnim);
						needReload = true;
					}
				});
			}
		});
		// Scrolls the list so the current child is visible.
		listView.setSelection(selectedKid);

		// Caps the popup at half the screen height when the full list would be taller; shorter
		// lists keep their layout height.
		int maxHeight = ScreenUtils.getScreenHeight(context) / 2;
		if (InputUtils.getListHeight(listView) > maxHeight){
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, maxHeight);
			outLayout.setLayoutParams(layoutParams);
		}

		outLayout.startAnimation(slideInAnim);
		InputUtils.showPopupAt(kidsPopup, kidsLayout, 0, 0);
		arrowIv.setImageResource(R.drawable.arrow_up);

		disLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				outLayout.startAnimation(slideOutAnim);
			}
		});

		// The slide-out end handler does the dismissing; this listener then sets the arrow to up
		// while the popup still reports showing, and to down otherwise.
		kidsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (kidsPopup != null && kidsPopup.isShowing()){
					arrowIv.setImageResource(R.drawable.arrow_up);
				} else {
					arrowIv.setImageResource(R.drawable.arrow_down);
				}
			}
		});
	}

	@TargetApi(19)
	private void showCoursePopup() {
		// Same flow as showKidsPopup on the shared popup field, listing courses instead; a pick
		// also sets courseChanged, so requestExamList starts sending the chosen course id.
		needReload = false;
		if (kidsPopup == null){
			kidsPopup = new PhotoPopupWindow(context, R.layout.kids_pop_layout);
		}

		final LinearLayout outLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_outlayout);
		LinearLayout disLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_dislayout);
		final ListView listView = (ListView) kidsPopup.findView(R.id.kids_pop_lv);
		listView.setAdapter(new BaseItemAdapter<CourseEntity>(
				this, courses, R.layout.class_list_item_pop) {
			@Override
			public void convert(ViewHolder holder, final int position, CourseEntity entity) {
				TextView nameTv = holder.findView(R.id.class_item_name);
				nameTv.setText(entity.getName());
				if (selectedCourse == position){
					nameTv.setTextColor(ContextCompat.getColor(context, R.color.white));
					nameTv.setBackgroundResource(R.drawable.blue_shape_radius_default);
				} else {
					nameTv.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
					nameTv.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
				}
				nameTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedCourse = position;
						outLayout.startAnimation(slideOutAnim);
						needReload = true;
						courseChanged = true;
					}
				});
			}
		});
		listView.setSelection(selectedCourse);

		int maxHeight = ScreenUtils.getScreenHeight(context) / 2;
		if (InputUtils.getListHeight(listView) > maxHeight){
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, maxHeight);
			outLayout.setLayoutParams(layoutParams);
		}

		outLayout.startAnimation(slideInAnim);
		// Anchored under kidsLayout, as the kids popup is.
		kidsPopup.showAsDropDown(kidsLayout, 0, 0, Gravity.TOP);


		disLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				outLayout.startAnimation(slideOutAnim);
			}
		});

		kidsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (kidsPopup != null && kidsPopup.isShowing()){
					arrowIv.setImageResource(R.drawable.arrow_up);
				} else {
					arrowIv.setImageResource(R.drawable.arrow_down);
				}
			}
		});
	}

	/**
	 * Shows the scroll list when exams has entries. Otherwise it hides the list and sets up the
	 * empty view, whose tap is then the way to retry, since the pull-to-refresh view is gone.
	 */
	private void updateEmptyState() {

		if (exams != null && exams.size() > 0) {
			scrollView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else {
			scrollView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			// Offline: error type 1, and a tap opens system settings. Online: type 3, a message
			// that depends on whether any child is bound, and a tap reloads the list.
			if (!NetworkUtil.isNetworkConnected(context)) {
				emptyLayout.setErrorType(1);
				emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SystemHelper.openSettings(activity);
					}
				});
			} else {
				emptyLayout.setErrorType(3);
				emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
				if (kids != null && kids.size() > 0) {
					emptyLayout.setErrorMessage(getString(R.string.empty_no_exam_info));
				} else {
					emptyLayout.setErrorMessage(getString(R.string.toast_not_bind_kids));
				}
				emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
				emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						requestExamList();
					}
				});
			}
		}
	}

}
