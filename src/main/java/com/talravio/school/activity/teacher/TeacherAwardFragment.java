/*
 * Shows the signed-in teacher's class students as a ranked list, with a class switcher, a text
 * search and pull-to-refresh. initData takes the class list from the cached login user, and
 * initWidget selects the first class, wires search, refresh and the list adapter, then requests
 * that class's students. Pull down or up, the award broadcast, result code 201, a new pick in the
 * class popup and a tap on the empty layout all reload through loadStudents. The reply comes back
 * to onMessageResult as action 514. There the list is replaced, numbered from 1 in reply order,
 * filtered again by the current search text, and the empty view is updated.
 */
package com.talravio.school.activity.teacher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.ClassEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.SystemHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.IListView;
import com.talravio.school.view.lettersort.CharacterParser;
import com.talravio.school.view.lettersort.PinyinComparator;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师 奖励榜
 *
 */
public class TeacherAwardFragment extends BaseFragment {

    /**
     * Pull-to-refresh wrapper around the list. Its indicator is ended in loadStudents when no
     * request is sent, and in onMessageResult when one is.
     */
    @ViewInject(id = R.id.teacher_award_scrollview)
    private PullToRefreshScrollView scrollView;

    @ViewInject(id = R.id.teacher_award_listview)
    private IListView listView;

    @ViewInject(id = R.id.teacher_award_grade_tv)
    private TextView gradeText;

    @ViewInject(id = R.id.teacher_award_grade_arrow_iv)
    private ImageView gradeArrow;

    /**
     * Class selector row. Tapping it opens the class popup, which drops down under this row and
     * takes its width.
     */
    @ViewInject(id = R.id.teacher_award_grade_ll, click = true)
    private LinearLayout gradeLayout;

    @ViewInject(id = R.id.teacher_award_notify_iv, click = true)
    private ImageView notifyIcon;

    /**
     * Each text change filters the list again, and its current text is applied again after every
     * reload.
     */
    @ViewInject(id = R.id.search_student_et)
    private EditText searchEdit;

    /**
     * Shown in place of the list when the loaded list is empty. Its message and tap action depend
     * on whether the network is available.
     */
    @ViewInject(id = R.id.teacher_award_emptylayout)
    private EmptyLayout emptyLayout;

    /**
     * Last text typed into the search box. When it is non-empty, a list tap reads the student from
     * filteredStudents instead of students.
     */
    private String searchKeyword;

    /**
     * Cached login user. When it is null, loadStudents shows an account error instead of sending a
     * request.
     */
    private LoginBean loginUser;

    private BaseItemAdapter<StudentEntity> studentAdapter;

    /**
     * Class whose students are requested. It stays null when the user has no classes, and then
     * loadStudents only ends the refresh.
     */
    private ClassEntity currentClass;

    /**
     * Reused while it is open and set to null on dismiss, so the next tap builds a new window.
     */
    private PopupWindow classPopup;

    /**
     * Medal drawables for ranks 1 to 3, indexed by rank - 1.
     */
    private int[] rankIcons = {R.drawable.icon_firstprize, R.drawable.icon_secondprize, R.drawable.icon_thirdprizex};

    /**
     * Turns a student name into pinyin so that search can also match on the start of the name's
     * pinyin.
     */
    private CharacterParser characterParser;

    private PinyinComparator pinyinComparator;

    /**
     * Full list for the current class, in reply order. A reply with data replaces the whole list
     * object, which is why studentAdapter is handed the list again after each load.
     */
    private List<StudentEntity> students = new ArrayList<>();

    /**
     * Rows shown while search text is present. With empty search text it refers to the same list
     * object as students.
     */
    private List<StudentEntity> filteredStudents = new ArrayList<>();

    /**
     * Defaults to an empty list when the user or its class_info is missing.
     */
    private List<ClassEntity> classes = new ArrayList<>();

    /**
     * Index of currentClass within classes. It starts at 0 to match initGradeView picking the
     * first class, highlights that row in the popup, and lets a second pick of the same class skip
     * the reload.
     */
    private int selectedClassIndex = 0;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_award2, container, false);
    }

    @Override
    protected void registerBroadcast() {
        super.registerBroadcast();
        // Listens on the host activity for the award broadcast, and each matching broadcast
        // reloads the current class's students.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talravio.school.teacher.award.broadcast");
        mActivity.registerReceiver(awardReceiver, intentFilter);
    }

    @Override
    protected void unRegisterBroadcast() {
        super.unRegisterBroadcast();
        // Removes the same receiver that registerBroadcast added.
        if (awardReceiver != null)
            mActivity.unregisterReceiver(awardReceiver);
    }

    BroadcastReceiver awardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the award action is handled. Any other action that reaches this receiver is
            // ignored.
            switch (intent.getAction()) {
                case "com.talravio.school.teacher.award.broadcast":
                    loadStudents();
                    break;
            }
        }
    };

    @Override
    protected void initData() {
        // Reads the user saved under APP_USER_KEY. If the user or its class_info is null, classes
        // keeps its empty default.
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        if (loginUser != null && loginUser.getClass_info() != null) {
            classes = loginUser.getClass_info();
        }
    }

    @Override
    protected void initWidget(View parentView) {
        // Order matters. initGradeView picks currentClass and creates studentAdapter before
        // loadStudents sends the first request, and onMessageResult needs that adapter.
        initViews();
        initGradeView();
        loadStudents();
        bindClickListeners();
    }

    private void bindClickListeners() {
        gradeLayout.setOnClickListener(this);
        notifyIcon.setOnClickListener(this);
    }

    private void initViews() {
    }

    /**
     * Sends a request only when a user is logged in and a class is selected. hasGrade records
     * whether it was sent. On every other path the refresh indicator is ended here, because no
     * reply will reach onMessageResult to end it.
     */
    public void loadStudents() {
        boolean hasGrade = false;
        if (loginUser != null) {
            if (currentClass != null) {
                hasGrade = true;
                // Paired with hideLoading at the top of onMessageResult.
                showDefaultLoading();
                TeacherApi.getClassStudents(TeacherAwardFragment.this, currentClass.getCg_id());
            }
        } else {
            ToastUtils.show(getString(R.string.login_account_error));
            scrollView.onRefreshComplete();
        }

        if (!hasGrade) {
            scrollView.onRefreshComplete();
        }
    }

    /**
     * Picks the first class, matching selectedClassIndex 0, and shows its remark. With no classes
     * the label says no class is bound and currentClass stays null. Search, refresh and the
     * adapter are then set up.
     */
    private void initGradeView() {
        if (classes != null && classes.size() > 0) {
            currentClass = classes.get(0);
            gradeText.setText(currentClass.getRemark());
        } else {
            gradeText.setText(getString(R.string.not_bind_grade));
        }

        initSearch();
        initRefresh();
        initAdapter();
    }

    private void initSearch() {
        // 实例化汉字转拼音类
        characterParser = CharacterParser.getInstance();

        pinyinComparator = new PinyinComparator();
        // Filtering runs in onTextChanged, so each keystroke filters again from the full students
        // list, not from the last result.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                searchKeyword = s.toString();
                filterStudents(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds the visible rows from students. Empty text shows everyone. Otherwise a student
     * matches when the name contains the text, when the name's pinyin starts with the text (both
     * lowercased, so "ZH" matches pinyin starting "zhang"), or when the student number contains
     * the text. When students is empty nothing is changed and the adapter keeps its current rows.
     */
    private void filterStudents(String filterStr) {
        if (students != null && students.size() > 0) {
            filteredStudents = new ArrayList<>();
            if (TextUtils.isEmpty(filterStr)) {
                filteredStudents = students;
            } else {
                filteredStudents.clear();
                for (StudentEntity sortModel : students) {
                    String name = sortModel.getName();
                    String studentNumber = sortModel.getStudent_number();
                    // Requires both the name and the student number to be non-null for every
                    // student.
                    if (name.indexOf(filterStr) != -1 || characterParser.toPinyin(name).toLowerCase().startsWith(filterStr.toLowerCase()) || studentNumber.indexOf(filterStr) != -1) {
                        filteredStudents.add(sortModel);
                    }
                }
            }
            studentAdapter.setItems(filteredStudents);
        }
    }

    private void initRefresh() {
        // Mode BOTH makes pull-down and pull-up run the same full reload; no paging is involved.
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadStudents();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadStudents();
            }
        });
    }

    private void initAdapter() {
        // A rank of 3 or less shows a medal image picked from rankIcons by rank minus one, so rank
        // "2" uses rankIcons[1]. Larger ranks show the number as text. A null rank leaves both
        // views unchanged.
        studentAdapter = new BaseItemAdapter<StudentEntity>(getActivity(), students, R.layout.award_list) {
            @Override
            public void convert(ViewHolder holder, int pos, StudentEntity item) {
                ImageView rankImage = (ImageView) holder.findView(R.id.award_item_rank_img);
                TextView rankText = (TextView) holder.findView(R.id.award_item_rank_tv);
                if (item.getRank() != null) {
                    if (Integer.valueOf(item.getRank()) <= 3) {
                        rankImage.setVisibility(View.VISIBLE);
                        rankText.setVisibility(View.GONE);
                        rankImage.setImageResource(rankIcons[Integer.valueOf(item.getRank()) - 1]);
                    } else {
                        rankImage.setVisibility(View.GONE);
                        rankText.setVisibility(View.VISIBLE);
                        rankText.setText(item.getRank());
                    }
                }

                holder.setText(R.id.award_item_name_tv, item.getName());
                holder.setText(R.id.award_item_student_id_tv, item.getStudent_number());
                holder.setText(R.id.award_item_star_num_tv, item.getStarts());

                // The same placeholder image is used while the avatar loads and when it fails.
                ImageLoader2.display(item.getImage(), (ImageView) holder.findView(R.id.award_item_head_img),
                        R.drawable.pub_head_icon, R.drawable.pub_head_icon);
            }
        };

        listView.setAdapter(studentAdapter);
        listView.addFooterView(new ViewStub(mContext));
        // Opens AwardDetailsActivity with the tapped student under the ToDayAwardEntity extra. The
        // position indexes filteredStudents while search text is present, and students otherwise.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TeacherAwardFragment.this.getActivity(), AwardDetailsActivity.class);
                if (searchKeyword != null && searchKeyword.length() > 0) {
                    intent.putExtra("ToDayAwardEntity", filteredStudents.get(position));
                } else {
                    intent.putExtra("ToDayAwardEntity", students.get(position));
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Only request code 201 with RESULT_OK reloads the list. Every other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 201:
                    loadStudents();
                    break;
            }
        }
    }

    @Override
    protected void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.teacher_award_grade_ll:
                // The popup opens only when there is at least one class to choose from.
                if (classes != null && classes.size() > 0)
                    showClassPopup();
                break;
            case R.id.teacher_award_notify_iv:
                Intent intent = new Intent(mContext, TeacherNotifyActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showClassPopup() {
        View popView = LayoutInflater.from(mContext).inflate(R.layout.switch_class_pop_layout, null);
        if (classPopup == null) {
            classPopup = new PopupWindow(popView, gradeLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        classPopup.setFocusable(true);  // 设置PopupWindow可获得焦点
        classPopup.setOutsideTouchable(true);  // 设置PopupWindow可触摸补充
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);  // 实例化一个ColorDrawable颜色为透明
        classPopup.setBackgroundDrawable(dw); //点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        // The showAsDropDown overload that takes a gravity exists from API 19, which is why the
        // method carries the KITKAT target annotation. The list sits 10 px below the row.
        classPopup.showAsDropDown(gradeLayout, 0, 10, Gravity.TOP);
        final LinearLayout popLayout = (LinearLayout) popView.findViewById(R.id.switch_pop_ll);
        popLayout.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_top_in));
        ListView lv = (ListView) popView.findViewById(R.id.switch_class_pop_lv);
        lv.setAdapter(new BaseItemAdapter<ClassEntity>(mContext, classes, R.layout.switch_class_item) {

            @Override
            public void convert(ViewHolder holder, int pos, ClassEntity item) {
                TextView tv = (TextView) holder.findView(R.id.switch_class_tv);
                tv.setText(item.getRemark());
                // Only the currently selected class is drawn in the highlight colour.
                if (pos == selectedClassIndex) {
                    tv.setTextColor(ContextCompat.getColor(context, R.color.blue_36));
                } else {
                    tv.setTextColor(ContextCompat.getColor(context, R.color.gray_1b));
                }
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                classPopup.dismiss();
                // Picking the class already selected only closes the popup. Any other pick updates
                // the index, the class and the label before loadStudents, so the request goes out
                // for the new class.
                if (position != selectedClassIndex) {
                    selectedClassIndex = position;
                    currentClass = classes.get(position);
                    gradeText.setText(currentClass.getRemark());
                    loadStudents();
                }
            }
        });

        classPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                gradeArrow.setImageResource(R.drawable.arrow_down);
                setBackgroundAlpha(1f); // 设置背景透明度
                //设置退出动画  
                popLayout.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_top_out));
                // Clearing the field makes the next showClassPopup create a new PopupWindow.
                classPopup = null;
            }
        });

        gradeArrow.setImageResource(R.drawable.arrow_up);
        setBackgroundAlpha(0.5f);// 设置背景透明度  
    }

    /**
     * 设置背景透明度
     *
     * @param alpha alpha = 1.0f全亮，alpha = 0.0f全黑  alpha = 0.5f 表示透明度为百分之50
     */
    public void setBackgroundAlpha(float alpha) {
        // Changes the alpha of the whole host activity window, not just this fragment, so it has
        // to be set back to 1f when the popup closes.
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = alpha;
        mActivity.getWindow().setAttributes(lp);
    }

    @Override
    protected void onMessageResult(String status, int action, String msg, Object obj) {
        // Loading and the refresh indicator are ended for every action, before the action is checked.
        hideLoading();
        scrollView.onRefreshComplete();
        switch (action) {
            // students is cleared first. A failed reply, or one with null data, therefore leaves
            // an empty list instead of the previous class's students.
            case 514:
                students.clear();
                if ("200".equals(status)) {
                    if (obj != null) {
                        // obj must be a List of StudentEntity. The list object is replaced, not
                        // filled in place.
                        students = (List<StudentEntity>) obj;
                    }
                } else {
                    if (!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }

                // Ranks are assigned on the full list before filtering. A search that leaves only
                // the third student still shows the rank-3 medal for that row.
                assignRanks();
                studentAdapter.setItems(students);
                // Applies the current search text again so that a reload keeps an active filter.
                filterStudents(searchEdit.getText().toString());
                updateEmptyView();
                break;
            default:
                break;
        }
    }

    /**
     * 分配排名
     */
    private void assignRanks() {
        // Rank is the reply position plus one, stored as a string: the first student gets "1" and
        // the tenth gets "10".
        if (students != null && students.size() > 0) {
            for (int i = 0; i < students.size(); i++) {
                students.get(i).setRank(i + 1 + "");
            }
        }
    }

    /**
     * 显示空数据布局
     */
    private void updateEmptyView() {
        // Decides on the full students list, not the filtered one. A search with no matches still
        // shows the empty list view instead of the empty layout.
        if (students != null && students.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);

            // When offline, error type 1 is shown and a tap opens the system settings. When
            // online, error type 3 is shown with the no-award image and a tap reloads.
            if (!NetworkUtil.isNetworkAvailable(mContext)) {
                emptyLayout.setErrorType(1);
                emptyLayout.setErrorMessage(getString(R.string.empty_nerwork_error));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SystemHelper.openSettings(mActivity);
                    }
                });
            } else {
                emptyLayout.setErrorType(3);
                emptyLayout.setErrorImag(R.drawable.no_awrad_tip_icon);
                emptyLayout.setErrorMessage(getString(R.string.award_has_no_data));
                emptyLayout.setErrorMessageColor(getResources().getColor(R.color.blue_41));
                emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadStudents();
                    }
                });
            }
        }
    }
}
