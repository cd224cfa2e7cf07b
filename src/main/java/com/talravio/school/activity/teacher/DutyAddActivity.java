/*
 * Lets a teacher choose duty students from a grid of the class roster and sends the updated lists
 * back to the caller. initData reads the "studentList" and "chooseStuList" extras. initWidget then
 * builds the title bar and the grid, and each grid tap toggles a student's choose flag, edits
 * chooseStuList, redraws the grid and recounts. Students flagged isAdd are drawn greyed and ignore
 * taps. The title bar's right button returns both lists with RESULT_OK.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.entity.StudentEntity;
import com.talravio.school.utils.StringUtil;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.RoundImageView;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;

/**
 * 添加值日生
 *
 */
public class DutyAddActivity extends BaseActivity {

    @ViewInject(id = R.id.duty_add_sum_stu_tv)
    private TextView sumStuTv;
    @ViewInject(id = R.id.duty_add_remain_tv)
    private TextView remainTv;
    @ViewInject(id = R.id.duty_add_gridview)
    private GridView gridView;

    private BaseItemAdapter<StudentEntity> adapter;
    /**
     * Both initial empty lists are replaced in initData by the intent extras, which are null if
     * the caller did not supply them; the null checks in the methods below allow for that.
     */
    private ArrayList<StudentEntity> studentList = new ArrayList<StudentEntity>();
    private ArrayList<StudentEntity> chooseStuList = new ArrayList<StudentEntity>();

    @Override
    public void initLayout() {
        setContentView(R.layout.duty_add_activity);
    }

    @Override
    public void initData() {
        studentList = (ArrayList<StudentEntity>)getIntent().getSerializableExtra("studentList");
        chooseStuList = (ArrayList<StudentEntity>)getIntent().getSerializableExtra("chooseStuList");
    }

    @Override
    public void initWidget() {
        setupTitleBar();
        initContent();
    }

    /**
     * 标题栏
     */
    private void setupTitleBar() {
        TitleBar titleBar = TitleBarHelper.createDutyAddTitle(this);
        titleBar.setRightClickListener(new TitleBar.OnRightClickListener() {
            @Override
            public void onClick(View v, Object... params) {
                // Confirming needs more than one entry in chooseStuList; with one entry or none, a
                // toast asks for students and the screen stays open.
                if (chooseStuList!=null && chooseStuList.size()>1){
                    Intent intent = new Intent();
                    intent.putExtra("studentList",studentList);
                    intent.putExtra("chooseStuList",chooseStuList);
                    setResult(RESULT_OK,intent);
                    DutyAddActivity.this.finish();
                }else{
                    ToastUtils.show(getString(R.string.duty_toast_add_stu));
                }
            }
        });
    }
    /**
     * 更新内容界面
     */
    private void initContent() {
        updateCounts();
        setupGridView();
    }

    private void updateCounts(){
        // The total and remaining counts are shown only when the roster has students; an empty or
        // null roster leaves both texts as laid out.
        if (studentList!=null && studentList.size()>0){
            sumStuTv.setText(StringUtil.format(getString(R.string.duty_add_sum_stu_tip), studentList.size()));
            int selectedCount = 0;
            // Counts roster students already flagged isAdd, which the remaining count excludes.
            for (int i=0; i<studentList.size();i++){
                if (studentList.get(i).isAdd()){
                    selectedCount++;
                }
            }
            if (chooseStuList!=null && chooseStuList.size()>0){
                // Remaining equals roster size minus already-added students minus chosen entries,
                // plus one; for example, 30 students with 5 added and 4 entries in chooseStuList
                // gives 30-5-4+1 = 22.
                selectedCount = studentList.size()-selectedCount-chooseStuList.size()+1;
                remainTv.setText(selectedCount+"");
            }
        }
    }
    /** 初始化列表信息 **/
    private void setupGridView() {
        if (studentList != null && studentList.size() == 0) {
        }
        adapter = new BaseItemAdapter<StudentEntity>(this, studentList, R.layout.duty_add_list_item) {
            @Override
            public void convert(ViewHolder holder, int position, StudentEntity item) {
                View convertView = holder.getConvertView();
                RoundImageView headIv = (RoundImageView) holder.findView(R.id.duty_add_item_head_iv);
                ImageView addIv = (ImageView) holder.findView(R.id.duty_add_item_flag_iv);
                holder.setText(R.id.duty_add_item_name_tv, item.getName());
                ImageLoader2.display(item.getImage(), headIv, R.drawable.pub_head_icon ,R.drawable.pub_head_icon);
                // Each cell has one of three looks. A student not yet added shows the selected or
                // unselected icon according to isChoose, on a pressable background. An
                // already-added student shows the default icon on a flat grey background.
                if (!item.isAdd()) {
                    if (item.isChoose()) {
                        addIv.setImageResource(R.drawable.duty_add_selected);
                    } else {
                        addIv.setImageResource(R.drawable.duty_add_no);
                    }
                    convertView.setBackgroundResource(R.drawable.pub_white_gray_selector);
                } else {
                    addIv.setImageResource(R.drawable.duty_add_default);
                    convertView.setBackgroundResource(R.color.gray_f8);
                }
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StudentEntity entity = studentList.get(position);
                // Taps on already-added students change nothing.
                if (!entity.isAdd()){
                    if (entity.isChoose()){
                        entity.setChoose(false);
                        // Matches by id rather than by object, so the entry is found even when
                        // chooseStuList holds a different instance of the same student.
                        for (int i=0;i<chooseStuList.size();i++){
                            if (entity.getId().equals(chooseStuList.get(i).getId())){
                                chooseStuList.remove(i);
                            }
                        }
                    }else{
                        entity.setChoose(true);
                        // Inserts the new choice before the current last element, so whatever
                        // entry sits at the end of chooseStuList stays last.
                        chooseStuList.add(chooseStuList.size()-1,entity);
                    }
                    // The grid is redrawn to show the new icon, and the counts are recomputed from
                    // the edited flags and list.
                    adapter.notifyDataSetChanged();
                    updateCounts();
                }
            }
        });
    }


    @Override
    protected void onMessageResult(String status, int action, String result, Object tag) {

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {

        }
    }
}
