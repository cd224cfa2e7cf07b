/*
 * Shows the IM conversations that hold at least one message, newest last message first.
 * onCreateView builds the list and an adapter whose convert fills each row's title, avatar, unread
 * badge, message digest, time and failed-send marker. A tap opens ChatActivity with the
 * conversation id, its title and, for groups or chat rooms, a chat type. refresh runs on every
 * onResume and refills the one conversations list the adapter reads from.
 */
package com.talravio.school.activity.IM.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.util.DateUtils;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ui.ChatActivity;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 消息: the recent conversations, newest first, with their unread counts; a tap opens the chat.
 */
public class ConversationListFragment extends Fragment {

    /**
     * Handed to the adapter, so refresh changes it in place and then notifies.
     */
    private final List<EMConversation> conversations = new ArrayList<>();
    private BaseItemAdapter<EMConversation> adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.conversation_lv);
        emptyView = (TextView) view.findViewById(R.id.conversation_empty_tv);
        adapter = new BaseItemAdapter<EMConversation>(getActivity(), conversations, R.layout.ease_row_chat_history) {
            @Override
            public void convert(ViewHolder holder, int position, EMConversation conversation) {
                holder.setText(R.id.name, titleOf(conversation));
                ImageView avatar = holder.findView(R.id.avatar);
                // Groups show a fixed icon; single chats load the user's avatar by conversation
                // id.
                if (conversation.isGroup()) {
                    avatar.setImageResource(R.drawable.ease_group_icon);
                } else {
                    EaseUserUtils.setUserAvatar(context, conversation.conversationId(), avatar);
                }
                TextView unread = holder.findView(R.id.unread_msg_number);
                unread.setText(String.valueOf(conversation.getUnreadMsgCount()));
                // INVISIBLE rather than GONE keeps the row layout the same with or without unread
                // messages.
                unread.setVisibility(conversation.getUnreadMsgCount() > 0 ? View.VISIBLE : View.INVISIBLE);
                EMMessage last = conversation.getLastMessage();
                holder.setText(R.id.message, EaseCommonUtils.getMessageDigest(last, context));
                // Relies on refresh keeping only conversations with messages, so a last message is
                // there to read.
                holder.setText(R.id.time, DateUtils.getTimestampString(new Date(last.getMsgTime())));
                // The marker shows only for an outgoing message whose send failed.
                holder.findView(R.id.msg_state).setVisibility(last.direct() == EMMessage.Direct.SEND
                        && last.status() == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EMConversation conversation = conversations.get(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("userId", conversation.conversationId());
                intent.putExtra("realName", titleOf(conversation));
                // Groups send chatType 2 and chat rooms 3; single chats send no chatType extra at
                // all.
                if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                    intent.putExtra("chatType", 2);
                } else if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                    intent.putExtra("chatType", 3);
                }
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Reloads the conversations that hold messages. */
    public void refresh() {
        // Does nothing before onCreateView has built the adapter and empty view.
        if (adapter == null) return;
        conversations.clear();
        Map<String, EMConversation> all = EMClient.getInstance().chatManager().getAllConversations();
        // Copies while holding the map's own lock, so the loop does not interleave with other code
        // that locks it.
        synchronized (all) {
            for (EMConversation conversation : all.values()) {
                // Conversations without messages are dropped, so the sort and convert can read a
                // last message.
                if (conversation.getAllMsgCount() > 0) conversations.add(conversation);
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                // Comparing b before a gives newest first: with a at 100 and b at 200, the result
                // is positive, so a sorts after b.
                return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
            }
        });
        adapter.notifyDataSetChanged();
        // The empty text shows only when no conversation has messages.
        emptyView.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** The group's or room's name, or the user's nick. */
    private String titleOf(EMConversation conversation) {
        String id = conversation.conversationId();
        if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
            EaseGroup group = EaseUserUtils.getGroups().get(id);
            // Falls back to the raw id when no group is stored under it.
            return group != null ? group.getName() : id;
        }
        if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
            EMChatRoom room = EMClient.getInstance().chatroomManager().getChatRoom(id);
            // Rooms the IM doesn't know fall back to the id the same way.
            return room != null ? room.getName() : id;
        }
        return EaseUserUtils.getUserInfo(id).getNick();
    }
}
