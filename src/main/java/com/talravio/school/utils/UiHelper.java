/*
 * Creates common dialogs. DialogHelper builds confirmation and notice dialogs through
 * CommonDialog, all sized by getDialogWidth and mostly filled from string resources. LoadingHelper
 * shows a loading dialog and hands it back to the caller.
 */
package com.talravio.school.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.talravio.school.R;
import com.talravio.school.callback.ActionCallback;
import com.talravio.school.view.dialog.CommonDialog;
import com.talravio.school.view.dialog.LoadingDialog;

public class UiHelper {

    public static class DialogHelper {

        /**
         * The logout, bind-kids, exit-group, delete-group and delete-member dialogs share one
         * shape: title and message from resources, empty strings for both button texts, -1 for
         * both int arguments, and a single callback with the second one left null.
         */
        public static Dialog createLogoutDialog(Context ctx, ActionCallback callback) {
            String title = ctx.getString(R.string.dialog_public_title);
            String msg = ctx.getString(R.string.dialog_content_app_exits_login);
            return CommonDialog.create(ctx, getDialogWidth(ctx), true, true, true, title, msg, "", "", -1, -1, callback, null);
        }

        public static Dialog createCallDialog(Context context, String phone, ActionCallback callback) {
            String title = context.getString(R.string.dialog_title_tip);
            // The phone number fills the format argument of dialog_content_call, and only the ok
            // button text is set.
            String msg = StringUtil.getResourceString(context, R.string.dialog_content_call, phone);
            String okText = context.getString(R.string.dialog_sure_call_btn);
            return CommonDialog.create(context, getDialogWidth(context), true, true, true, title, msg, okText, "", -1, -1, callback, null);
        }

        // 跳转到绑定小孩界面
        public static Dialog createBindKidsDialog(Context context, ActionCallback callback) {
            String title = context.getString(R.string.dialog_title_tip);
            String msg = context.getString(R.string.dialog_content_go_bind_kids);
            return CommonDialog.create(context, getDialogWidth(context), true, true, true, title, msg, "", "", -1, -1, callback, null);
        }

        // 退出群
        public static Dialog createExitGroupDialog(Context context, ActionCallback callback) {
            String title = context.getString(R.string.dialog_title_exit_group);
            String msg = context.getString(R.string.dialog_content_exit_group);
            return CommonDialog.create(context, getDialogWidth(context), true, true, true, title, msg, "", "", -1, -1, callback, null);
        }

        // 删除群
        public static Dialog createDeleteGroupDialog(Context context, ActionCallback callback) {
            String title = context.getString(R.string.dialog_title_delete_group);
            String msg = context.getString(R.string.dialog_content_delete_group);
            return CommonDialog.create(context, getDialogWidth(context), true, true, true, title, msg, "", "", -1, -1, callback, null);
        }

        // 删除群成员
        public static Dialog createDeleteMemberDialog(Context context, ActionCallback callback) {
            String title = context.getString(R.string.dialog_title_delete_group_member);
            String msg = context.getString(R.string.dialog_content_delete_group_member);
            return CommonDialog.create(context, getDialogWidth(context), true, true, true, title, msg, "", "", -1, -1, callback, null);
        }

        public static Dialog createOfflineDialog(Context context, String msg, ActionCallback loginCallback, ActionCallback exitCallback) {
            String title = context.getString(R.string.dialog_title_off_line);
            String cancelText = context.getString(R.string.dialog_cancel_btn);
            String okText = context.getString(R.string.dialog_sure_login_btn);
            // Unlike the others, this passes false for the last two booleans and sets both button
            // texts. It wires exitCallback into the slot the other dialogs use for their only
            // callback, with loginCallback after it. The message comes from the caller rather than
            // from resources.
            return CommonDialog.create(context, getDialogWidth(context), true, false, false, title, msg, okText, cancelText, -1, -1, exitCallback, loginCallback);
        }

    }

    public static class LoadingHelper {

        /**
         * Shows the dialog immediately and then returns it; the handler goes straight to the
         * LoadingDialog constructor.
         */
        public static LoadingDialog showLoading(Context context, String loadingText, Handler handler) {
            LoadingDialog loadingDialog = new LoadingDialog(context, handler).setMessage(loadingText, true);
            loadingDialog.show();
            return loadingDialog;
        }

    }

    public static int getDialogWidth(Context context) {
        // Dialog width is the screen width in pixels minus 200, e.g. a 1080-pixel-wide screen
        // gives 880.
        return context.getResources().getDisplayMetrics().widthPixels - 200;
    }

}
