// Stand-in for the IM UI kit's group record as the app uses it: one row of the school server's
// group list (a group, or one member of it), read with Gson. The server names the avatar "image".
package com.hyphenate.easeui.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EaseGroup {

    private String id;
    private String hx_group_id;
    private String name;
    private String desc;
    @SerializedName(value = "avatar", alternate = {"image"})
    private String avatar;
    private String realname;
    private String owner_name;
    private String member_name;
    private String role;
    private String status;
    /** member names joined with "&" */
    private String memberStr;
    private List<EaseGroup> members;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHx_group_id() {
        return hx_group_id;
    }

    public void setHx_group_id(String hx_group_id) {
        this.hx_group_id = hx_group_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public String getMember_name() {
        return member_name;
    }

    public void setMember_name(String member_name) {
        this.member_name = member_name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getStatus() {
        return status;
    }

    public String getMemberStr() {
        return memberStr;
    }

    public void setMemberStr(String memberStr) {
        this.memberStr = memberStr;
    }

    public List<EaseGroup> getMembers() {
        return members;
    }

    public void setMembers(List<EaseGroup> members) {
        this.members = members;
    }
}
