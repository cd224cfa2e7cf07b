// Stand-in for the IM SDK's EMMessage: a message as one account holds it (sent or received).
package com.hyphenate.chat;

public class EMMessage {

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    String from;
    String to;
    Status status = Status.CREATE;
    ChatType chatType = ChatType.Chat;
    private Direct direct = Direct.SEND;
    private EMMessageBody body;
    private long msgTime = System.currentTimeMillis();
    /** Flags such as "message_recall"; a message and its receivers' copies share them. */
    java.util.Map<String, Boolean> attributes = new java.util.HashMap<>();

    /** A text message to a user (or, after setChatType, to a group or chat room id). */
    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage message = new EMMessage();
        message.from = EMClient.getInstance().getCurrentUser();
        message.to = to;
        message.body = new EMTextMessageBody(content);
        return message;
    }

    EMMessage copyFor(String receiver) {
        EMMessage copy = new EMMessage();
        copy.from = from;
        copy.to = to;
        copy.status = status;
        copy.chatType = chatType;
        copy.direct = Direct.RECEIVE;
        copy.body = body;
        copy.msgTime = msgTime;
        copy.attributes = attributes;
        return copy;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    public String getFrom() {
        return from;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        Boolean value = attributes.get(name);
        return value != null ? value : defaultValue;
    }
}
