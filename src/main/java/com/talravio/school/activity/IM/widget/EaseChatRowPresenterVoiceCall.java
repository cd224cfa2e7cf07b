/*
 * Plugs voice-call rows into the chat list: the base presenter calls onCreateChatRow, which builds
 * a ChatRowVoiceCall from the same context, message, position and adapter.
 */
package com.talravio.school.activity.IM.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;

/**
 * 显示语音通话的聊天行
 *
 */
public class EaseChatRowPresenterVoiceCall extends EaseChatRowPresenter {

    @Override
    protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
        return new ChatRowVoiceCall(cxt, message, position, adapter);
    }
}
