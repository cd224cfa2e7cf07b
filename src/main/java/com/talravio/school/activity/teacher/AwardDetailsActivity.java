/*
 * Shows one student's award record and lets a teacher rate the student with one to five stars and
 * a text comment, then submit them. initData reads the logged-in user from userInfo and the
 * student from the launching intent. fillAwardInfo and bindClickListeners then fill the views and
 * wire the clicks. Star taps set starCount and redraw the stars through refreshStars. Submit sends
 * the rating and comment with TeacherApi.createAward, and onMessageResult handles the reply under
 * action 517: status "200" shows a toast, sends a broadcast and closes the screen.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.api.TeacherApi;

import java.util.ArrayList;

/** 学生受奖页面
 * 
 */
public class AwardDetailsActivity extends BaseActivity {

    @ViewInject(id = R.id.award_detail_back, click = true)
    private ImageView backImage;
    
    @ViewInject(id = R.id.award_detail_rank_flag_img)
    private ImageView rankFlagImage;
    
    @ViewInject(id = R.id.award_detail_rank_tv)
    private TextView rankText;
    
    @ViewInject(id = R.id.award_detail_student_head_img)
    private ImageView studentHeadImage;
    
    @ViewInject(id = R.id.award_detail_student_name_tv)
    private TextView studentNameText;
    
    @ViewInject(id = R.id.award_detail_student_id_tv)
    private TextView studentIdText;
    
    @ViewInject(id = R.id.award_detail_star_sum_tv)
    private TextView starSumText;
    
    @ViewInject(id = R.id.award_detail_star_1, click = true)
    private ImageView star1Image;
    
    @ViewInject(id = R.id.award_detail_star_2, click = true)
    private ImageView star2Image;
    
    @ViewInject(id = R.id.award_detail_star_3, click = true)
    private ImageView star3Image;
    
    @ViewInject(id = R.id.award_detail_star_4, click = true)
    private ImageView star4Image;
    
    @ViewInject(id = R.id.award_detail_star_5, click = true)
    private ImageView star5Image;
    
    @ViewInject(id = R.id.award_detail_comment_et)
    private EditText commentEditText;
    
    @ViewInject(id = R.id.award_detail_submit_tv, click = true)
    private TextView submitText;
    
    /**
     * Holds the five star views in order, so index i is star i+1; refreshStars relies on this
     * order to light the first starCount stars, and the list only exists once fillAwardInfo has
     * run.
     */
    private ArrayList<ImageView> starImages;
    
    /**第一、二、三的样式*/
    private int[] prizeIconIds = new int[] {R.drawable.icon_firstprize,R.drawable.icon_secondprize,R.drawable.icon_thirdprizex};
    
    /**
     * Read from the "ToDayAwardEntity" extra; when it is null, the student views stay unfilled and
     * submit does nothing.
     */
    private StudentEntity award;
    /**
     * Its user_info id is passed to createAward right after the student's id.
     */
    private LoginBean loginUser;
    
    /**现在被评价的星星数*/
    private int starCount = 0;
    
    @Override
    public void initLayout() {
        setContentView(R.layout.activity_award_detail);
    }

    @Override
    public void initData() {
        // A missing "APP_USER_KEY" value leaves loginUser null, which silently blocks submit in
        // widgetClick.
        loginUser =  (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        award = (StudentEntity) getIntent().getSerializableExtra("ToDayAwardEntity");
    }

    @Override
    public void initWidget() {
        // Runs before any click listener is bound, so starImages is always built before a star tap
        // can reach refreshStars.
        fillAwardInfo();
        bindClickListeners();
    }
    
    private void bindClickListeners() {
        backImage.setOnClickListener(AwardDetailsActivity.this);
        star1Image.setOnClickListener(AwardDetailsActivity.this);
        star2Image.setOnClickListener(AwardDetailsActivity.this);
        star3Image.setOnClickListener(AwardDetailsActivity.this);
        star4Image.setOnClickListener(AwardDetailsActivity.this);
        star5Image.setOnClickListener(AwardDetailsActivity.this);
        submitText.setOnClickListener(AwardDetailsActivity.this);
    }
    
    /**
     * 填充孩子信息
     */
    private void fillAwardInfo() {
        // The watcher is attached even when award is null, because it depends only on the comment
        // field.
        addCommentWatcher();
        starImages = new ArrayList<ImageView>();
        starImages.add(star1Image);
        starImages.add(star2Image);
        starImages.add(star3Image);
        starImages.add(star4Image);
        starImages.add(star5Image);
        if (award != null) {
            studentNameText.setText(award.getName());
            studentIdText.setText(award.getStudent_number());
            starSumText.setText(award.getStarts());
            // A null rank skips the icon and shows the rank as text; a rank from 1 to 3 shows a
            // prize icon instead of text, and any other rank shows as text.
            if (award.getRank() != null && Integer.valueOf(award.getRank()) >= 1 && (Integer.valueOf(award.getRank()) <= 3)) {
                rankFlagImage.setVisibility(View.VISIBLE);
                rankText.setVisibility(View.GONE);
                // Ranks 1 to 3 map to indexes 0 to 2; for example, rank "3" gives prizeIconIds[2],
                // the third-prize icon.
                rankFlagImage.setImageResource(prizeIconIds[Integer.valueOf(award.getRank()) - 1]);                
            } else {
                rankFlagImage.setVisibility(View.GONE);
                rankText.setVisibility(View.VISIBLE);
                rankText.setText(award.getRank());                                
            }
            // pub_head_icon is passed for both fallback drawable arguments, so the same default
            // head covers either case.
            ImageLoader2.display(award.getImage(), studentHeadImage,
                    R.drawable.pub_head_icon, R.drawable.pub_head_icon);
        }
    }
    
    private void addCommentWatcher() {
        commentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // This only warns and does not cut the text; each further edit while the length
                // stays at 250 or more shows the toast again.
                if (s.length() >= 250) {
                    ToastUtils.show(getString(R.string.award_detail_comment_max_num));
                }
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

    @Override
    public void widgetClick(View v) {
        // Each star case sets starCount to that star's position, so tapping a lower star lowers
        // the rating, but no tap brings it back to 0.
        switch (v.getId()) {
        case R.id.award_detail_back:
            finish();
            break;
        case R.id.award_detail_submit_tv:
            // The keyboard is hidden on every submit tap, even when the check below then fails.
            hideSoftKeyboard(submitText);
            if (loginUser != null && award != null) {
                //判断是否满足以下奖励条件
                if (starCount != 0 || !StringUtils.isEmpty(commentEditText.getText().toString())) {
                    // The loading shown here is cleared by hideLoading in onMessageResult.
                    showDefaultLoading();
                    TeacherApi.createAward(this, award.getId(), loginUser.getUser_info().getId()
                            , String.valueOf(starCount), commentEditText.getText().toString());                    
                } else {
                    ToastUtils.show(this.getString(R.string.award_detail_toast));
                }
            }
            break;
        case R.id.award_detail_star_1:
            starCount = 1;
            refreshStars();
            break;
        case R.id.award_detail_star_2:
            starCount = 2;
            refreshStars();
            break;
        case R.id.award_detail_star_3:
            starCount = 3;
            refreshStars();
            break;
        case R.id.award_detail_star_4:
            starCount = 4;
            refreshStars();
            break;
        case R.id.award_detail_star_5:
            starCount = 5;
            refreshStars();
            break;
        default:
            break;
        }
    }
    
    private void refreshStars() {
        //首先重置所有图标
        star1Image.setImageResource(R.drawable.star_default);
        // Resetting all five stars first lets a lower pick clear stars lit earlier; for example,
        // going from 5 to 2 resets all of them and then relights indexes 0 and 1.
        star2Image.setImageResource(R.drawable.star_default);
        star3Image.setImageResource(R.drawable.star_default);
        star4Image.setImageResource(R.drawable.star_default);
        star5Image.setImageResource(R.drawable.star_default);
        //设置被选星星
        for (int i = 0; i < starCount; i++) {
            starImages.get(i).setImageResource(R.drawable.star_selected);
        }
        
    }

    @Override
    protected void onMessageResult(String status, int action, String msg, Object data) {
        super.onMessageResult(status, action, msg, data);
        // hideLoading runs for every action, not only 517.
        hideLoading();
        switch (action) {
        case 517:
            if ("200".equals(status)) {
                ToastUtils.show(this.getString(R.string.award_detail_comment_succeed_toast));
                // The intent carries only its action string, with no extras about the award.
                sendBroadcast(new Intent("com.talravio.school.teacher.award.broadcast"));
                // The screen closes only on success; on failure it stays open with the stars and
                // the comment kept, so the teacher can submit again.
                finish();
            } else {
                // On failure, msg is shown as the toast; an empty one shows nothing.
                if (!StringUtils.isEmpty(msg)) {
                    ToastUtils.show(msg);
                }
            }
            break;
        default:
            break;
        }
    }
}
