/*
 * Lists the chat-room conversations held by the IM client and opens a chat on tap. initData walks
 * all conversations once and keeps each chat room's id and display name in two parallel lists.
 * initWidget shows the names with a plain list adapter, or the empty text when there are none. A
 * tap starts ChatActivity as a room chat (chatType 3) with the id and name at that position. The
 * lists are filled only once, so rooms added while the screen is open don't appear.
 */
package com.talravio.school.activity.IM.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.utils.TitleBarHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 聊天室: the chat rooms the user has written in; a tap opens the room's chat.
 */
public class PublicChatRoomsActivity extends BaseActivity {

    @ViewInject(id = R.id.im_list_lv)
    private ListView listView;
    @ViewInject(id = R.id.im_list_empty_tv)
    private TextView emptyView;

    /**
     * Parallel to names: one index is one room in both lists.
     */
    private final List<String> roomIds = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    @Override
    public void initLayout() {
        setContentView(R.layout.im_list_activity);
    }

    @Override
    public void initData() {
        Map<String, EMConversation> all = EMClient.getInstance().chatManager().getAllConversations();
        // Iterated under the map's own lock, so no other holder of that lock changes it mid-loop.
        synchronized (all) {
            for (EMConversation conversation : all.values()) {
                if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                    // When no room object is returned, the conversation id stands in as the name.
                    EMChatRoom room = EMClient.getInstance().chatroomManager().getChatRoom(conversation.conversationId());
                    roomIds.add(conversation.conversationId());
                    names.add(room != null ? room.getName() : conversation.conversationId());
                }
            }
        }
    }

    @Override
    public void initWidget() {
        TitleBarHelper.createPlainTitleBar(this, getString(R.string.chat_room));
        emptyView.setText(R.string.chat_room_empty);
        // Set once from the lists built in initData.
        emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // chatType 3 makes ChatActivity send ChatRoom messages; "realName" becomes its
                // title.
                startActivity(new Intent(context, ChatActivity.class).putExtra("chatType", 3)
                        .putExtra("userId", roomIds.get(position)).putExtra("realName", names.get(position)));
            }
        });
    }
}
