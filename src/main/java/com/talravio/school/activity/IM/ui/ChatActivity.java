/*
 * Shows one conversation and sends text into it. initData reads the partner and chat type from the
 * intent. initWidget builds the title bar, with a group-details button for groups, plus the list
 * and the long-press recall. While the screen is resumed, a message listener reloads the list on
 * incoming or recalled messages. refresh is the only path that fills the list: it copies every
 * message of the conversation, marks them read and scrolls to the end. Each row comes from one of
 * three presenters chosen by rowType, and the static instance lets the notifier skip notices for
 * this chat.
 */
package com.talravio.school.activity.IM.ui;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;
import com.talravio.school.R;
import com.talravio.school.activity.IM.my.MyGroupDetailsActivity;
import com.talravio.school.activity.IM.widget.EaseChatRowPresenterRecall;
import com.talravio.school.activity.IM.widget.EaseChatRowPresenterVoiceCall;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.title.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页: a chat with a user ("userId" = phone), a group ("chatType" 2, "userId" = IM group id) or
 * a chat room ("chatType" 3); "realName" is the title.
 */
public class ChatActivity extends BaseActivity {

    /** The open chat screen, or null. */
    public static ChatActivity instance;
    /** Whom the open chat is with (user name, group or room id). */
    public String chatUsername;

    @ViewInject(id = R.id.chat_message_lv)
    private ListView messageList;
    @ViewInject(id = R.id.chat_input_et)
    private EditText inputEdit;
    @ViewInject(id = R.id.chat_send_tv, click = true)
    private TextView sendButton;

    /**
     * 1 is one-to-one (the default), 2 group, 3 chat room; any other value sends as one-to-one,
     * since widgetClick sets a type only for 2 and 3.
     */
    private int chatType;
    /**
     * Backing data of the list; only refresh changes it, always rebuilding it whole from the
     * conversation.
     */
    private final List<EMMessage> messages = new ArrayList<>();
    /**
     * Text rows use this file's ChatRowText; the recall and voice-call rows come from the widget
     * classes.
     */
    private final EaseChatRowPresenter textPresenter = new EaseChatRowPresenter() {
        @Override
        protected EaseChatRow onCreateChatRow(Context cxt, EMMessage message, int position, BaseAdapter adapter) {
            return new ChatRowText(cxt, message, position, adapter);
        }
    };
    private final EaseChatRowPresenter recallPresenter = new EaseChatRowPresenterRecall();
    private final EaseChatRowPresenter voiceCallPresenter = new EaseChatRowPresenterVoiceCall();

    /** The row kind of a message: a recall notice, a voice-call record, or text. */
    private int rowType(EMMessage message) {
        // A recall notice wins over a voice-call flag when a message carries both.
        if (message.getBooleanAttribute("message_recall", false)) return 1;
        // These numbers index the presenter array in getView and must stay below getViewTypeCount.
        return message.getBooleanAttribute("is_voice_call", false) ? 2 : 0;
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, and refresh rebuilds the whole list, so an id names a
            // different message after a refresh if messages were added before it.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of values rowType returns (0, 1, 2), or the list could hand a
            // row of one kind to another.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return rowType(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The list reuses views only within one view type, so a recycled row already has the
            // right kind and is just rebound with setUpView.
            if (convertView instanceof EaseChatRow) {
                ((EaseChatRow) convertView).setUpView(getItem(position));
                return convertView;
            }
            // The array is in rowType order: 0 text, 1 recall, 2 voice call.
            EaseChatRowPresenter presenter = new EaseChatRowPresenter[]{textPresenter, recallPresenter, voiceCallPresenter}[getItemViewType(position)];
            return presenter.createChatRow(ChatActivity.this, getItem(position), position, this);
        }
    };

    @Override
    public void initLayout() {
        setContentView(R.layout.chat_activity);
    }

    @Override
    public void initData() {
        // Read by ImMessageNotifier to suppress notices for this chat.
        instance = this;
        chatUsername = getIntent().getStringExtra("userId");
        // Without a "chatType" extra the chat is one-to-one.
        chatType = getIntent().getIntExtra("chatType", 1);
    }

    @Override
    public void initWidget() {
        String title = getIntent().getStringExtra("realName");
        if (chatType == 2) {
            // Only group chats get the details button, and it passes chatUsername as the group id.
            TitleBarHelper.createTitleBarWithButton(this, title, getString(R.string.group_detail), R.color.blue_36)
                    .setRightClickListener(new TitleBar.OnRightClickListener() {
                        @Override
                        public void onClick(View v, Object... args) {
                            startActivity(new Intent(context, MyGroupDetailsActivity.class).putExtra("groupId", chatUsername));
                        }
                    });
        } else {
            TitleBarHelper.createPlainTitleBar(this, title);
        }
        messageList.setAdapter(adapter);
        // A long press on a message the user sent recalls it.
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                EMMessage message = messages.get(position);
                // Returning false leaves received messages and recall notices to the normal long
                // press; only messages this user sent are recalled.
                if (message.direct() != EMMessage.Direct.SEND || rowType(message) == 1) return false;
                // The list is reloaded from the conversation straight after the recall call.
                EMClient.getInstance().chatManager().recallMessage(message);
                refresh();
                return true;
            }
        });
        sendButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause; this refresh picks up messages
        // that came while the screen was hidden.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        refresh();
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, mirroring the add after super.onResume, so no listener
        // callback reaches a paused screen.
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still this screen, since a newer ChatActivity may already have replaced
        // instance.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public void widgetClick(View v) {
        if (v.getId() == R.id.chat_send_tv) {
            String text = inputEdit.getText().toString();
            // Blank input sends nothing and keeps the field as it is.
            if (StringUtils.isBlank(text)) return;
            // The message is created as one-to-one; group and room chats must set their type
            // before sending.
            EMMessage message = EMMessage.createTxtSendMessage(text, chatUsername);
            if (chatType == 2) {
                message.setChatType(EMMessage.ChatType.GroupChat);
            } else if (chatType == 3) {
                message.setChatType(EMMessage.ChatType.ChatRoom);
            }
            // The field is cleared and the list reloaded right after the message is handed to the
            // SDK.
            EMClient.getInstance().chatManager().sendMessage(message);
            inputEdit.setText("");
            refresh();
        }
    }

    /** Shows the conversation's messages (all read now). */
    private void refresh() {
        messages.clear();
        // With no conversation yet, nothing sent or received, the list is left empty.
        EMConversation conversation = EMClient.getInstance().chatManager().getAllConversations().get(chatUsername);
        if (conversation != null) {
            // Every refresh, including those from the listener, marks the whole conversation read.
            conversation.markAllMessagesAsRead();
            messages.addAll(conversation.getAllMessages());
        }
        adapter.notifyDataSetChanged();
        // Selects the last position, the newest message.
        messageList.setSelection(messages.size() - 1);
    }

    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> list) {
            // Any received message reloads this conversation, whichever chat the message belongs
            // to.
            refresh();
        }

        // Command, read, delivered and changed events leave the list as it is.
        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {
        }

        @Override
        public void onMessageRead(List<EMMessage> list) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> list) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> list) {
            refresh();
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    /** A text message: the sender's name over the text, sent ones on the right. */
    private static class ChatRowText extends EaseChatRow {

        /**
         * Found once per row view; onSetUpView sets them again on every bind, including rebinds of
         * recycled rows.
         */
        private TextView nameView, textView;

        ChatRowText(Context context, EMMessage message, int position, BaseAdapter adapter) {
            super(context, message, position, adapter);
        }

        @Override
        protected void onInflateView() {
            // Inflates into this row itself, so the row is the layout's parent.
            inflater.inflate(R.layout.chat_row_text, this);
        }

        @Override
        protected void onFindViewById() {
            nameView = (TextView) findViewById(R.id.chat_row_name);
            textView = (TextView) findViewById(R.id.chat_row_text);
        }

        @Override
        protected void onSetUpView() {
            boolean sent = message.direct() == EMMessage.Direct.SEND;
            // The row's own gravity puts sent messages at the end side and received ones at the
            // start.
            setGravity(sent ? Gravity.END : Gravity.START);
            // The sender's nickname is looked up on every bind.
            nameView.setText(EaseUserUtils.getUserInfo(message.getFrom()).getNick());
            textView.setText(EaseCommonUtils.getMessageDigest(message, context));
        }

        @Override
        protected void onViewUpdate(EMMessage msg) {
        }
    }
}
