/*
 * A chat row that shows a one-line notice in place of a recalled message. textContent is found in
 * onFindViewById and filled in onSetUpView, so it depends on the base row calling these in that
 * order.
 */
package com.talravio.school.activity.IM.widget;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.talravio.school.R;

/**
 * 显示的撤回的消息
 *
 */
public class EaseChatRowRecall extends EaseChatRow {

    private TextView textContent;

    public EaseChatRowRecall(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(R.layout.em_row_recall_message, this);
    }

    @Override
    protected void onFindViewById() {
        textContent = (TextView) findViewById(R.id.text_content);
    }

    @Override
    protected void onSetUpView() {
        String text = "";
        // Sent messages use the fixed self text; received ones put the sender id from getFrom into
        // the msg_recall_by_user format.
        if(message.direct() == EMMessage.Direct.SEND) {
            text = String.format(context.getString(R.string.msg_recall_by_self));
        } else {
            String from = message.getFrom();
            text = String.format(context.getString(R.string.msg_recall_by_user), from);
        }

        textContent.setText(text);
    }

    /**
     * Nothing changes on update, because the notice text is fixed when the row is set up.
     */
    @Override
    protected void onViewUpdate(EMMessage msg) {
    }
}
