/*
 * A chat row for voice-call records. It inflates its own layout into itself and finds its single
 * text view once. On each bind it fills that view with the message digest placed into the
 * voice_call_record string.
 */
package com.talravio.school.activity.IM.widget;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.talravio.school.R;

/**
 * 显示语音通话记录的聊天行
 */
public class ChatRowVoiceCall extends EaseChatRow {

    private TextView textContent;

    public ChatRowVoiceCall(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(R.layout.em_row_voice_call, this);
    }

    @Override
    protected void onFindViewById() {
        // Found once per row view; onSetUpView refills it on every bind.
        textContent = (TextView) findViewById(R.id.text_content);
    }

    @Override
    protected void onSetUpView() {
        // The digest is passed as the format argument of the string resource, so that string
        // decides where the digest appears.
        textContent.setText(context.getString(R.string.voice_call_record, EaseCommonUtils.getMessageDigest(message, context)));
    }

    /**
     * Status updates leave the row unchanged.
     */
    @Override
    protected void onViewUpdate(EMMessage msg) {
    }
}
