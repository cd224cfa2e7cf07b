/*
 * Shows a parent two tabs for one bound child at a time. The award tab takes a child and a single
 * day, and the sign tab takes a child and a year-month. intent_flag records the tab (0 for award,
 * any other value for sign), kidPosition indexes the chosen child in students, and selectedDate
 * and selectedYearMonth hold the chosen periods. attachDataToFragment is the path that hands the
 * child and both periods to the two fragments together. Push extras on a launch or new intent can
 * pick the tab by type and the child by student id, and each is applied once. The child popup, the
 * spinner and the date dialog change these shared fields and then refresh the fragments.
 */
package com.talravio.school.activity.parents;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.callback.ActionCallback;
import com.talravio.school.callback.BindChildCallback;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.GrowEntity;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.UiHelper;
import com.talravio.school.view.PhotoPopupWindow;
import com.talravio.school.view.DatePick.adapters.NumericWheelAdapter;
import com.talravio.school.view.DatePick.widget.OnWheelChangedListener;
import com.talravio.school.view.DatePick.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ParentsNotifyActivity extends BaseActivity {

    /**
     * Each view marked click = true is also registered in setListener with this activity as
     * listener, and widgetClick tells the clicks apart by view id.
     */
    @ViewInject(id = R.id.parents_notify_back_iv, click = true)
    private ImageView backImage;
    @ViewInject(id = R.id.parents_notify_kids_ll, click = true)
    private LinearLayout kidsLayout;
    @ViewInject(id = R.id.parents_notify_kids_tv)
    private TextView kidsNameText;
    @ViewInject(id = R.id.parents_notify_arrow_iv)
    private ImageView arrowImage;
    @ViewInject(id = R.id.parents_notify_date_iv, click = true)
    private ImageView dateImage;
    @ViewInject(id = R.id.parents_notify_sign_ll, click = true)
    private LinearLayout signLayout;
    @ViewInject(id = R.id.parents_notify_sign_tv)
    private TextView signText;
    /**
     * updateHeadTab and showJumpTab make one of signIndicator and awardIndicator VISIBLE and the
     * other INVISIBLE to mark the active tab.
     */
    @ViewInject(id = R.id.parent_notify_contact_sub_img)
    private ImageView signIndicator;
    @ViewInject(id = R.id.parents_notify_award_ll, click = true)
    private LinearLayout awardLayout;
    @ViewInject(id = R.id.parents_notify_award_tv)
    private TextView awardText;
    @ViewInject(id = R.id.parent_notify_conversation_sub_img)
    private ImageView awardIndicator;
    /**
     * Filled only by initSpinner, after the children request in onMessageResult returns a
     * non-empty list.
     */
    @ViewInject(id = R.id.parents_notify_spinner)
    private Spinner kidSpinner;

    /**
     * Both fragments are created once in initFragments and stay null until then, which
     * attachDataToFragment and the date dialog check before using them.
     */
    private SignNotifyFragment signFragment;
    private ParentsNotifyAwardFragment awardFragment;

    /**
     * Reread in checkBoundChildren, because binding or unbinding a child changes the saved login.
     */
    private LoginBean loginUser;
    private List<StudentEntity> students;
    /**
     * Index into students, taken from the "intent_position" extra or 0. Push data, the popup and
     * the spinner can move it; checkBoundChildren resets it to 0 when it falls past the end of a
     * reread list.
     */
    private int kidPosition = 0;
    /**
     * The fragment now in view. switchFragment hides it before showing another, so it must be a
     * fragment already added to the container.
     */
    private Fragment currentFragment;
    /**
     * 0 selects the award tab and any other value the sign tab. It chooses the first fragment, the
     * header styling and whether the date picker works on a full day or a month.
     */
    private int intent_flag;
    /**
     * False until initFragments has run; showJumpTab returns early until then.
     */
    private boolean fragmentsReady = false;
    /**
     * -1 means no tab jump is pending; 1 to 3 jump to the sign tab and 4 to the award tab.
     */
    private int pushType = -1;
    /**
     * Carries the student id of a push; attachDataToFragment applies it and then sets it back to
     * null.
     */
    private JpushEntity pushData;
    /**
     * Created lazily in showKidsPopup and set to null when animationOut ends, so each open after a
     * close builds a new popup.
     */
    private PhotoPopupWindow kidsPopup;
    private TranslateAnimation animationIn;
    private TranslateAnimation animationOut;
    /**
     * Set only when a child in the popup is tapped, and read when animationOut ends.
     */
    private boolean needRefresh = false;
    /**
     * Handed to the award fragment as an argument in initFragments.
     */
    private GrowEntity growEntity;

    public ParentsNotifyActivity() {
        // Starts as an empty list, so the size checks elsewhere work before the login's children
        // are loaded.
        students = new ArrayList<>();
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.fragment_parents_notify);
    }

    @Override
    public void initData() {
        // Only extras and the login are read here; the fragments do not exist yet, so nothing is
        // pushed to them.
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        kidPosition = getIntent().getIntExtra("intent_position", 0);
        intent_flag = getIntent().getIntExtra("intent_flag", 0);
        growEntity = (GrowEntity) getIntent().getSerializableExtra("growEntity");
        readPushExtras();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() keeps returning the launch intent unless it is replaced here. Without this,
        // readPushExtras would reread the old push extras.
        setIntent(intent);
        readPushExtras();
        // Resetting pushType to -1 after the jump keeps a later call from repeating it.
        // attachDataToFragment then applies pushData's child and clears it.
        if (pushType != -1) {
            showJumpTab();
            pushType = -1;
        }
        attachDataToFragment();
    }

    private void readPushExtras() {
        // Both extras are optional: a missing type gives -1 (no jump) and missing data gives null,
        // so the current child is kept.
        pushType = getIntent().getIntExtra("intent.push.type", -1);
        pushData = (JpushEntity) getIntent().getSerializableExtra("intent.push.data");
    }

    @Override
    public void initWidget() {
        // Order matters. initDate must come before attachDataToFragment, which sends selectedDate
        // and selectedYearMonth. initFragments must come before showJumpTab and
        // attachDataToFragment, which need both fragments and fragmentsReady.
        initViews();
        initDate();
        initAnimations();
        initFragments();
        fragmentsReady = true;
        if (pushType != -1) {
            showJumpTab();
            pushType = -1;
        }
        attachDataToFragment();
        setListener();
    }

    private void initViews() {

    }

    private void initDate() {
        // Calendar.MONTH counts from 0, hence the +1: in March get returns 2, which gives
        // selectedMonth 3.
        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;// 得到当前的月份
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);// 得到当前日期是哪天
        // Both periods start at today. selectedDate joins year, month and day with dashes for the
        // award tab, and selectedYearMonth joins year and month for the sign tab.
        selectedDate = selectedYear + "-"
                + DateUtil.padTwoDigits(selectedMonth) + "-" + DateUtil.padTwoDigits(selectedDay);
        selectedYearMonth = selectedYear + "-" + DateUtil.padTwoDigits(selectedMonth);
    }

    private void setListener() {
        backImage.setOnClickListener(this);
        kidsLayout.setOnClickListener(this);
        dateImage.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        awardLayout.setOnClickListener(this);
    }

    /**
     * Resolves the child to show and hands it, with the period that fits each tab, to both
     * fragments. student stays null when there are no children, and the fragments still receive
     * that null.
     */
    private void attachDataToFragment() {
        StudentEntity student = null;
        if (students != null && students.size() > 0) {
            student = students.get(kidPosition);
        }

        // A pending push replaces kidPosition with the child whose id equals pushData's stu_id and
        // renames the header; if none matches, kidPosition is unchanged. Clearing pushData stops
        // later refreshes, such as one after a popup choice, from pulling the selection back to
        // the pushed child.
        if (pushData != null) {
            if (students != null && students.size() > 0) {
                for (int i = 0; i < students.size(); i++) {
                    if (students.get(i).getId().equals(pushData.getStu_id())) {
                        kidPosition = i;
                        student = students.get(kidPosition);
                        kidsNameText.setText(students.get(kidPosition).getName());
                    }
                }
            }
            pushData = null;
        }
        // Before initFragments this method only updates kidPosition and the header.
        if (null != signFragment && null != awardFragment) {
            awardFragment.setStudent(student, selectedDate);
            signFragment.refreshData(student, selectedYearMonth);
        }
    }

    /**
     * Applies the same header styling as updateHeadTab, but chosen from pushType. Types 1, 2 and 3
     * open the sign tab and pass the type on to selectSignType; type 4 opens the award tab; any
     * other value leaves the screen unchanged. intent_flag is set so that later date picks use the
     * format of the new tab.
     */
    public void showJumpTab() {
        // Guards calls made before initFragments, when the fragments and currentFragment are still
        // null.
        if (!fragmentsReady) {
            return;
        }
        switch (pushType) {
            case 1:
            case 2:
            case 3:
                signIndicator.setVisibility(View.VISIBLE);
                awardIndicator.setVisibility(View.INVISIBLE);

                signText.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
                awardText.setTextColor(ContextCompat.getColor(context, R.color.gray_4a));
                intent_flag = 1;
                switchFragment(signFragment, getSupportFragmentManager().beginTransaction());
                if (null != signFragment) {
                    signFragment.selectSignType(pushType);
                }
                break;
            case 4:
                signIndicator.setVisibility(View.INVISIBLE);
                awardIndicator.setVisibility(View.VISIBLE);

                signText.setTextColor(ContextCompat.getColor(context, R.color.gray_4a));
                awardText.setTextColor(ContextCompat.getColor(context, R.color.blue_00));

                intent_flag = 0;
                switchFragment(awardFragment, getSupportFragmentManager().beginTransaction());
                break;
        }
    }

    private void initAnimations() {
        // animationIn slides the list down from one of its own heights above into place, and
        // animationOut slides it back up, 300 ms each. setFillAfter holds the end position, so the
        // list stays out of sight until the popup is dismissed.
        animationIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animationIn.setDuration(300);
        animationIn.setFillAfter(true);

        animationOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        animationOut.setDuration(300);
        animationOut.setFillAfter(true);
        animationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismissing here, after the slide-out, lets the list leave visibly before the
                // popup closes.
                if (kidsPopup != null) {
                    kidsPopup.dismiss();
                    kidsPopup = null;
                }

                // needRefresh is true only when a child was tapped. Closing the popup by tapping
                // outside the list does not refresh the fragments.
                if (needRefresh) {
                    attachDataToFragment();
                }
            }
        });
    }

    private void initFragments() {
        if (loginUser != null && loginUser.getBind_chidren() != null) {
            // The login's bound children take the place of the empty list only when the login has
            // them.
            students = loginUser.getBind_chidren();

            if (students != null && students.size() > 0) {
                // The launch extra "intent_position" picks the header name here.
                kidsNameText.setText(students.get(kidPosition).getName());
            }
        }
        signFragment = new SignNotifyFragment();
        awardFragment = new ParentsNotifyAwardFragment();
        if (growEntity != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("growEntity", growEntity);
            awardFragment.setArguments(bundle);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only the starting fragment is added now; switchFragment adds the other on first use.
        if (intent_flag == 0) {//实物评价
            transaction.add(R.id.parents_notify_ll, awardFragment);
            currentFragment = awardFragment;
        } else {//考勤记录
            transaction.add(R.id.parents_notify_ll, signFragment);
            currentFragment = signFragment;
        }
        // commitAllowingStateLoss lets the commit go through even after the activity's state has
        // been saved.
        transaction.commitAllowingStateLoss();
        updateHeadTab();

        // Both fragments call back here when they need bound children, and both share
        // checkBoundChildren.
        signFragment.setBindListener(new BindChildCallback() {
            @Override
            public void onBindChild() {
                checkBoundChildren();
            }
        });
        awardFragment.setBindCallback(new BindChildCallback() {

            @Override
            public void onBindChild() {
                checkBoundChildren();
            }
        });
    }

    /**
     * Rereads the children saved with the login, which binding or unbinding elsewhere changes, and
     * shows the chosen one (the first if it is gone); with none bound, offers to bind one as the
     * growth page does.
     */
    private void checkBoundChildren() {
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        if (loginUser != null && loginUser.getBind_chidren() != null && loginUser.getBind_chidren().size() > 0) {
            students = loginUser.getBind_chidren();
            // Example: kidPosition 2 with a reread list of 2 children falls back to 0, and
            // kidPosition 1 is kept.
            kidPosition = kidPosition < students.size() ? kidPosition : 0;
            kidsNameText.setText(students.get(kidPosition).getName());
            attachDataToFragment();
        } else {
            // Confirming only opens BindChildActivity; nothing here rereads the children after it.
            UiHelper.DialogHelper.createBindKidsDialog(context, new ActionCallback() {
                @Override
                public void onConfirm() {
                    startActivity(new Intent(context, BindChildActivity.class));
                }
            });
        }
    }

    private void initSpinner() {
        // Names are listed in students order, so a spinner position equals a kidPosition index.
        List<String> data = new ArrayList<String>();
        for (int i = 0; i < students.size(); i++) {
            data.add(students.get(i).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        kidSpinner.setAdapter(adapter);
        kidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The chosen position becomes kidPosition and the fragments are refreshed. The chosen
            // item's view, when present, is tinted blue.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);
                kidPosition = position;

                if (view != null) {
                    ((TextView) view).setTextColor(ContextCompat.getColor(context, R.color.blue_00));
                }
                attachDataToFragment();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.parents_notify_back_iv:
                finish();
                break;
            case R.id.parents_notify_date_iv:
                // The picker is seeded with the period of the active tab: a full day for award, a
                // year-month for sign.
                if (intent_flag == 0) {
                    showDatePopWindow(selectedDate);
                } else {
                    showDatePopWindow(selectedYearMonth);
                }
                break;
            case R.id.parents_notify_award_ll:
                // intent_flag is set before updateHeadTab, which reads it.
                intent_flag = 0;
                updateHeadTab();
                switchFragment(awardFragment, getSupportFragmentManager().beginTransaction());
                break;
            case R.id.parents_notify_sign_ll:
                intent_flag = 1;
                updateHeadTab();
                switchFragment(signFragment, getSupportFragmentManager().beginTransaction());
                break;
            case R.id.parents_notify_kids_ll:
                // With no children there is nothing to list, so the popup is not opened.
                if (students != null && students.size() > 0) {
                    showKidsPopup();
                }

                break;
        }
    }

    /**
     * Styles the header from intent_flag: 0 marks the award tab in blue, and any other value marks
     * the sign tab.
     */
    private void updateHeadTab() {
        if (intent_flag == 0) {
            signIndicator.setVisibility(View.INVISIBLE);
            awardIndicator.setVisibility(View.VISIBLE);

            signText.setTextColor(ContextCompat.getColor(context, R.color.gray_4a));
            awardText.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
        } else {
            signIndicator.setVisibility(View.VISIBLE);
            awardIndicator.setVisibility(View.INVISIBLE);

            signText.setTextColor(ContextCompat.getColor(context, R.color.blue_00));
            awardText.setTextColor(ContextCompat.getColor(context, R.color.gray_4a));
        }
    }

    /**
     * Hides the current fragment, then adds the target to parents_notify_ll the first time or
     * shows it afterwards, so each fragment is added once and is only hidden when left. When the
     * target is already current, nothing happens and the given transaction is never committed.
     */
    private void switchFragment(Fragment targetFragment, FragmentTransaction transaction) {
        if (currentFragment != targetFragment) {
            if (!targetFragment.isAdded()) {
                transaction.hide(currentFragment)
                        .add(R.id.parents_notify_ll, targetFragment)
                        .commitAllowingStateLoss();
            } else {
                transaction.hide(currentFragment).show(targetFragment).commitAllowingStateLoss();
            }
            currentFragment = targetFragment;
        }
    }

    /**
     * Only request id 0x109 is handled. A "200" status with a non-empty list replaces students and
     * builds the spinner. Any other outcome refreshes the fragments with the current students,
     * after a toast of resultValue when a failure carries one.
     */
    @Override
    protected void onMessageResult(String msgStatus, int requestId, String resultValue, Object object) {
        hideLoading();
        switch (requestId) {
            case 0x109:
                if ("200".equals(msgStatus)) {
                    if (object != null) {
                        students = (List<StudentEntity>) object;
                        if (students != null && students.size() > 0) {
                            initSpinner();
                        } else {
                            attachDataToFragment();
                        }
                    } else {
                        attachDataToFragment();
                    }
                } else {
                    if (!StringUtils.isEmpty(resultValue)) {
                        ToastUtils.show(resultValue);
                    }
                    attachDataToFragment();
                }
                break;
            default:
                break;
        }
    }

    /**
     * needRefresh is cleared on each open, so closing by a tap outside after an earlier pick does
     * not refresh again.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showKidsPopup() {
        needRefresh = false;
        if (kidsPopup == null) {
            kidsPopup = new PhotoPopupWindow(context, R.layout.kids_pop_layout);
        }

        final LinearLayout outLayout = (LinearLayout) kidsPopup
                .findView(R.id.kids_pop_outlayout);
        LinearLayout disLayout = (LinearLayout) kidsPopup.findView(R.id.kids_pop_dislayout);
        final ListView kidsListView = (ListView) kidsPopup.findView(R.id.kids_pop_lv);

        // The row at kidPosition is drawn white on a blue shape; the other rows use selector
        // colours and backgrounds.
        BaseItemAdapter<StudentEntity> adapter =
                new BaseItemAdapter<StudentEntity>(this, students, R.layout.class_list_item_pop) {

                    @Override
                    public void convert(ViewHolder holder, final int position, StudentEntity studentEntity) {
                        TextView nameText = holder.findView(R.id.class_item_name);
                        nameText.setText(studentEntity.getName());
                        if (kidPosition == position) {
                            nameText.setTextColor(ContextCompat.getColor(context, R.color.white));
                            nameText.setBackgroundResource(R.drawable.blue_shape_radius_default);
                        } else {
                            nameText.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
                            nameText.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
                        }
                        nameText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // kidPosition and the header name change at once. The fragments
                                // are refreshed only when animationOut ends, through needRefresh.
                                kidPosition = position;
                                kidsNameText.setText(students.get(kidPosition).getName());
                                outLayout.startAnimation(animationOut);
                                needRefresh = true;
                            }
                        });
                    }
                };
        kidsListView.setAdapter(adapter);
        // Scrolls the list so the current child is in view.
        kidsListView.setSelection(kidPosition);
        // Caps the list at half the screen width. Example: with a width of 1080 the cap is 540, so
        // a list measured at 700 is set to height 540, and one measured at 400 keeps its own
        // height.
        int screen = ScreenUtils.getScreenWidth(context);
        screen = screen / 2;
        int height = InputUtils.getListHeight(kidsListView);
        if (height > screen) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, screen);
            outLayout.setLayoutParams(params);
        }
        // The slide-in starts together with showing the popup anchored to kidsLayout.
        outLayout.startAnimation(animationIn);
        InputUtils.showPopupAt(kidsPopup, kidsLayout, 0, 0);
        // The arrow points up while the list is open; the dismiss listener below sets it back.
        arrowImage.setImageResource(R.drawable.arrow_up);
        // A tap outside the list slides it out without setting needRefresh, so the fragments keep
        // their data.
        disLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                outLayout.startAnimation(animationOut);
            }
        });
        kidsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The arrow stays up only if the popup is still showing when this runs; otherwise
                // it points down.
                if (kidsPopup != null && kidsPopup.isShowing()) {
                    arrowImage.setImageResource(R.drawable.arrow_up);
                } else {
                    arrowImage.setImageResource(R.drawable.arrow_down);
                }
            }
        });
    }

    /**
     * Working values of the date picker. initDate sets them to today, and the dialog and its year
     * and month wheels overwrite them.
     */
    int selectedYear = 0;// 得到跳转到的年份
    int selectedMonth = 0;// 得到跳转到的月份
    int selectedDay = 0;// 得到跳转到的天
    /**
     * Last confirmed period for each tab; the set button replaces one only when the chosen time is
     * accepted.
     */
    private String selectedDate;
    private String selectedYearMonth;
    /**
     * Set each time the dialog opens, and read by initYearWheel, initMonthWheel and initDayWheel.
     */
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;

    private void showDatePopWindow(String dataText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, R.style.DateAlertDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dateView = inflater.inflate(R.layout.date_pop_layout, null);
        builder.setView(dateView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        Display d = window.getWindowManager().getDefaultDisplay();
        // The dialog spans the full display width and sits at the bottom of the screen.
        lp.width = d.getWidth();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimBottom);// 动画
        window.setAttributes(lp);


        Calendar calendar = Calendar.getInstance(); // 得到日历
        // The award tab reads year, month and day from the full date. The sign tab reads only year
        // and month, so selectedDay keeps its earlier value. A null text falls back to today.
        if (dataText != null) {
            if (intent_flag == 0) {
                selectedYear = DateUtil.getYear(DateUtil.parseDateTime(dataText));
                selectedMonth = DateUtil.getMonth(DateUtil.parseDateTime(dataText));
                selectedDay = DateUtil.getDay(DateUtil.parseDateTime(dataText));
            } else {
                selectedYear = DateUtil.getYear(DateUtil
                        .parseMonth(dataText));
                selectedMonth = DateUtil.getMonth(DateUtil
                        .parseMonth(dataText));
            }
        } else {
            selectedYear = calendar.get(Calendar.YEAR);
            selectedMonth = calendar.get(Calendar.MONTH) + 1;
            selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        yearWheel = window.findViewById(R.id.new_year);
        initYearWheel();
        monthWheel = window.findViewById(R.id.new_month);
        initMonthWheel();
        if (intent_flag == 0) {
            dayWheel = window.findViewById(R.id.new_day);
            initDayWheel(selectedYear, selectedMonth);
            dayWheel.setVisibility(View.VISIBLE);
        } else {
            dayWheel = window.findViewById(R.id.new_day);
            dayWheel.setVisibility(View.GONE);
        }
        // The year wheel starts at 1950, so 2023 is index 73; months and days count from 1, so
        // March is index 2 and day 5 is index 4.
        yearWheel.setCurrentItem(selectedYear - 1950);
        monthWheel.setCurrentItem(selectedMonth - 1);
        dayWheel.setCurrentItem(selectedDay - 1);

        // 显示条数
        yearWheel.setVisibleItems(7);
        monthWheel.setVisibleItems(7);
        dayWheel.setVisibleItems(7);
        // Turning the year or the month rebuilds the day wheel for that month's length, e.g.
        // February 2023 gets 28 days and February 2024 gets 29.
        yearWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedYear = newValue + 1950;
                initDayWheel(selectedYear, selectedMonth);
            }
        });
        monthWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedMonth = newValue + 1;
                initDayWheel(selectedYear, selectedMonth);
            }
        });

        TextView setView = window.findViewById(R.id.set);
        TextView cancelView = window
                .findViewById(R.id.cancel);
        // Set reads the wheels directly rather than the selected fields. The dialog closes and the
        // fragment of the active tab is refreshed only when the chosen time passes the check
        // below.
        setView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StudentEntity student = null;
                if (students != null && students.size() > 0) {
                    student = students.get(kidPosition);
                }
                if (intent_flag == 0) {
                    // Example: year index 73, month index 2 and day index 4 give year 2023, month
                    // 3 and day 5.
                    String time = yearWheel.getCurrentItem() + 1950 + "-"
                            + DateUtil.padTwoDigits(monthWheel.getCurrentItem() + 1) + "-"
                            + DateUtil.padTwoDigits(dayWheel.getCurrentItem() + 1);
                    // Only a day whose parsed time is before now is accepted; otherwise the toast
                    // is shown and the dialog stays open.
                    if (DateUtil.parseDateTime(time) < System.currentTimeMillis()){
                        selectedDate = time;
                        dialog.cancel();
                        if (awardFragment != null) {
                            awardFragment.setStudent(student, selectedDate);
                        }
                    } else {
                        ToastUtils.show(getString(R.string.notify_toast_choose_less_current_time));
                    }
                } else {
                    // Same check for the sign tab, with a year-month string parsed by parseMonth.
                    String time = yearWheel.getCurrentItem() + 1950 + "-" + DateUtil.padTwoDigits(monthWheel.getCurrentItem() + 1);
                    if (DateUtil.parseMonth(time) < System.currentTimeMillis()){
                        selectedYearMonth = time;
                        dialog.cancel();
                        if (signFragment != null) {
                            signFragment.refreshData(student, selectedYearMonth);
                        }
                    } else {
                        ToastUtils.show(getString(R.string.notify_toast_choose_less_current_time));
                    }
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        LinearLayout noneLayout = window
                .findViewById(R.id.view_none);

        // A touch on the empty area cancels the dialog. Returning false leaves the event
        // unconsumed.
        noneLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.cancel();
                return false;
            }
        });
    }

    private void initYearWheel() {
        Calendar calendar = Calendar.getInstance(); // 得到日历
        // 设置年份
        int curYear = calendar.get(Calendar.YEAR);
        // 年
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(
                this, 1950, curYear);
        // Years run from 1950 through the current year. Because the wheel is cyclic, scrolling
        // past the current year wraps back to 1950.
        yearAdapter.setLabel(" 年");
        yearAdapter.setTextSize(15);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setCyclic(true);// 可循环滚动
    }

    private void initMonthWheel() {
        // 月
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
                this, 1, 12, "%02d");
        // Months 1 to 12 are shown with "%02d", so 3 is shown as 03.
        numericWheelAdapter.setLabel(" 月");
        numericWheelAdapter.setTextSize(15);
        monthWheel.setViewAdapter(numericWheelAdapter);
        monthWheel.setCyclic(true);
    }

    /**
     * 设置日期的变化
     */
    private void initDayWheel(int year, int month) {
        // 日
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(
                this, 1, getDaysInMonth(year, month), "%02d");
        // The day range is 1 to getDaysInMonth(year, month), so the wheel never offers a day past
        // the end of the month.
        numericWheelAdapter.setLabel(" 日");
        numericWheelAdapter.setTextSize(15);
        dayWheel.setViewAdapter(numericWheelAdapter);
        dayWheel.setCyclic(true);
    }

    /**
     * 得到天数
     */
    private int getDaysInMonth(int year, int month) {

        int day = 30;
        // Gregorian leap rule: 2024 qualifies (divisible by 4, not by 100), 1900 does not
        // (divisible by 100, not by 400), and 2000 does (divisible by 400).
        boolean isLeapYear = year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                day = 31;
                break;
            case 2:
                day = isLeapYear ? 29 : 28;
                break;
            // April, June, September and November fall here, and so does any month number outside
            // 1 to 12, giving 30.
            default:
                day = 30;
                break;
        }
        return day;
    }
}
