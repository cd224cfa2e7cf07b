// Stand-in for the IM UI kit's EaseUser: an IM user (the user name is the phone number) with the
// school's nick, avatar, telephone and id.
package com.hyphenate.easeui.domain;

/**
 * Equality here is by object identity, while the kit's EaseUser overrides equals and hashCode to
 * compare user names.
 */
public class EaseUser {

    private final String username;
    private String nick;
    private String avatar;
    private String initialLetter;
    private String telephone;
    private String id;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /** The nick, or the user name when there is none. */
    public String getNick() {
        return nick == null || nick.isEmpty() ? username : nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getInitialLetter() {
        return initialLetter;
    }

    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
