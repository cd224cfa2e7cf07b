/*
 * Edits the parent's real name in a single text field, with the mode taken from the "flag" extra.
 * In mode 1 the field is prefilled, and the confirm button in the title bar sends the name to the
 * server. The result comes back through onMessageResult, which saves the name locally, broadcasts
 * the change and closes the screen. In mode 0 the same title bar appears, but its confirm handler
 * does nothing.
 */
package com.talravio.school.activity.parents;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.title.TitleBar;

public class ModifyInfoActivity extends BaseActivity {

    @ViewInject(id = R.id.modify_info_et)
    private EditText inputField;

    private LoginBean loginUser;
    /**
     * Defaults to 0 when the caller sends no "flag" extra.
     */
    private int flagMode = 0;

    @Override
    public void initLayout() {
        setContentView(R.layout.modify_info_activity);
    }

    @Override
    public void initData() {
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        flagMode  = getIntent().getIntExtra("flag", 0);
    }

    @Override
    public void initWidget() {
        setupDialog();
        fillExistingName();
    }

    private void setupDialog() {
        TitleBar titleBar = null;
        // Modes other than 0 and 1 leave titleBar null, so no confirm listener is installed.
        switch (flagMode) {
            case 0:
                titleBar = TitleBarHelper.createConfirmTitle(this, getString(R.string.person_user_name));
                break;
            case 1:
                titleBar = TitleBarHelper.createConfirmTitle(this, getString(R.string.person_user_name));
                break;
        }
        if (titleBar != null) {
            titleBar.setRightClickListener(new TitleBar.OnRightClickListener() {
                @Override
                public void onClick(View view, Object... args) {
                    String name = inputField.getText().toString();
                    switch (flagMode) {
                        case 1:
                            // An empty name only shows a toast and sends no request. Otherwise
                            // loading is shown and only the id and name are sent, with every other
                            // field null.
                            if (!StringUtils.isEmpty(name)) {
                                showDefaultLoading();
                                PatriarchApi.updatePatriarch(ModifyInfoActivity.this,
                                        loginUser.getId(), name, null, null, null, null);
                            } else {
                                ToastUtils.show(getString(R.string.toast_input_user_name));
                            }
                            break;
                    }
                }
            });
        }
    }

    private void fillExistingName() {
        switch (flagMode) {
            case 1:
                if (!StringUtils.isEmpty(loginUser.getRealname())) {
                    inputField.setText(loginUser.getRealname());
                    // Puts the cursor after the last character, so a 4-character name places it at
                    // 4.
                    inputField.setSelection(loginUser.getRealname().length());
                }
                break;
        }
    }

    @Override
    protected void onMessageResult(String statusCode, int msgWhat, String errorMsg, Object result) {
        // Runs before the result is checked, so the spinner clears on failures too.
        hideLoading();
        switch (msgWhat) {
            case 288:
                // On status 200 in mode 1, the name is read again from the field, stored in the
                // cached user and saved back under APP_USER_KEY. Listeners are then told through
                // the modify broadcast, and the screen returns RESULT_OK. A failure with an empty
                // message fails silently.
                if ("200".equals(statusCode)) {
                    if (flagMode == 1) {
                        loginUser.setRealname(inputField.getText().toString());
                        userInfo.setSerializable(loginUser, "APP_USER_KEY");
                        sendBroadcast(new Intent("com.talravio.school.personinfo.modify.broadcast"));
                        setResult(RESULT_OK);
                        finish();
                    }
                } else if (!StringUtils.isEmpty(errorMsg)) {
                    ToastUtils.show(errorMsg);
                }
                break;
        }
    }
}
