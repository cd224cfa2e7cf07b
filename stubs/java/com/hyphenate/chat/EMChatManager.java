// Stand-in for the IM SDK's EMChatManager: conversations and messages of every account, held in
// memory. A message sent goes to the sender's conversation and to each receiver's, where it
// counts as unread; the logged-in user's message listeners hear of it on the main thread.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    /** account -> (conversation id -> conversation) */
    private final Map<String, Map<String, EMConversation>> conversations = new HashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    /** Conversations are always in memory; nothing to load. */
    public void loadAllConversations() {
    }

    /** The logged-in user's conversations by id (synchronize on the map to iterate it). */
    public Map<String, EMConversation> getAllConversations() {
        String user = EMClient.getInstance().getCurrentUser();
        return user == null ? new LinkedHashMap<String, EMConversation>() : conversationsOf(user);
    }

    public int getUnreadMsgsCount() {
        Map<String, EMConversation> all = getAllConversations();
        int count = 0;
        synchronized (all) {
            for (EMConversation conversation : all.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends as the account that wrote the message (createTxtSendMessage: the one logged in then,
     * so a message written on another device arrives here), else as the logged-in user; with
     * neither, the message fails. A one-to-one message
     * reaches its receiver, a group message every member of the group (see
     * EMGroupManager.setGroupMembers), a chat room message everyone who has written there.
     */
    public void sendMessage(EMMessage message) {
        String from = message.from != null ? message.from : EMClient.getInstance().getCurrentUser();
        if (from == null) {
            message.status = EMMessage.Status.FAIL;
            return;
        }
        message.from = from;
        // The status is already final when sendMessage returns, unlike Hyphenate, which sends in
        // the background and reports the outcome later through the message's status callback.
        message.status = EMMessage.Status.SUCCESS;
        List<String> receivers = new ArrayList<>();
        if (message.chatType == EMMessage.ChatType.GroupChat) {
            receivers.addAll(EMClient.getInstance().groupManager().membersOf(message.to));
        } else if (message.chatType == EMMessage.ChatType.ChatRoom) {
            receivers.addAll(EMClient.getInstance().chatroomManager().join(message.to, from));
        } else {
            receivers.add(message.to);
        }
        receivers.remove(from);
        conversation(from, message.to, message.chatType).add(message, false);
        final List<EMMessage> received = new ArrayList<>();
        for (String receiver : receivers) {
            EMMessage copy = message.copyFor(receiver);
            String id = message.chatType == EMMessage.ChatType.Chat ? from : message.to;
            conversation(receiver, id, message.chatType).add(copy, true);
            if (receiver.equals(EMClient.getInstance().getCurrentUser())) {
                received.add(copy);
            }
        }
        if (!received.isEmpty()) {
            // Listeners are called on the main thread here, while Hyphenate calls message
            // listeners on a background thread.
            EMClient.runOnMain(new Runnable() {
                @Override
                public void run() {
                    for (EMMessageListener listener : listeners) {
                        listener.onMessageReceived(received);
                    }
                }
            });
        }
    }

    /** Recalls a message the user sent: it and its receivers' copies become recall notices ("message_recall"). */
    public void recallMessage(EMMessage message) {
        // Only a flag is set here: the message stays in every conversation and no listener is
        // told. Hyphenate instead tells the receivers through onMessageRecalled.
        if (message.direct() == EMMessage.Direct.SEND) message.attributes.put("message_recall", true);
    }

    /** Drops all conversations of an account the IM server removed. */
    void removeAccount(String user) {
        synchronized (conversations) {
            conversations.remove(user);
        }
    }

    private Map<String, EMConversation> conversationsOf(String user) {
        synchronized (conversations) {
            Map<String, EMConversation> map = conversations.get(user);
            if (map == null) {
                map = new LinkedHashMap<>();
                conversations.put(user, map);
            }
            return map;
        }
    }

    private EMConversation conversation(String user, String id, EMMessage.ChatType chatType) {
        Map<String, EMConversation> map = conversationsOf(user);
        synchronized (map) {
            EMConversation conversation = map.get(id);
            if (conversation == null) {
                conversation = new EMConversation(id, EMConversation.EMConversationType.valueOf(chatType.name()));
                map.put(id, conversation);
            }
            return conversation;
        }
    }
}
