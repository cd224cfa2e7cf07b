/*
 * Plain bean for one friend request with get/set pairs; status stays null until set.
 */
package com.talravio.school.activity.IM.domain;

/**
 * One friend request: who sent it, when, and how it was answered.
 */
public class ChatMessage {

    /**
     * ChatDatabase stores the constant's name, so renaming a constant changes the saved text.
     */
    public enum InviteStatus {
        /** waiting for an answer */
        BEINVITEED,
        AGREED,
        REFUSED
    }

    /**
     * Saved as msg_id, separate from the table's own autoincrement id.
     */
    private int id;
    /**
     * Sender's IM user name; ChatDatabase saves it as username and deletes notices by it.
     */
    private String from;
    /**
     * Saved to an INTEGER column.
     */
    private long time;
    private InviteStatus status;
    private String name;
    private String avatar;
    /**
     * FriendRequestAdapter shows it on the message line.
     */
    private String phone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public InviteStatus getStatus() {
        return status;
    }

    public void setStatus(InviteStatus status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
