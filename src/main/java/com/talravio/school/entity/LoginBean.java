/*
 * Holder of the signed-in account's fields plus the nested user_info, class_info and bind_chidren;
 * parser returns null. Some fields are write-only here: is_foreman, cg_id, profession,
 * class_remark, invitation_code and token have setters but no getters. UserInfo, reached through
 * getUser_info, has getters for those same names. Others, such as s_id, gender, profeccsion and
 * status, are read-only.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

import java.util.ArrayList;

public class LoginBean extends Parser {

	private String id;
	private String telphone;
	private String realname;
	private String image;
	private String role;
	private String s_id;
	private String relation;
	private String gender;
	private String is_clock_notify;
	private String is_award_notify;
	private String is_school_notify;
	private String is_attend_notify;
	/**
	 * The notify flags and is_foreman are strings, not booleans, so callers compare them as text.
	 */
	private String is_foreman;
	private String cg_id;
	private String profession;
	private String class_remark;
	private String invitation_code;
	private String token;
	/**
	 * profeccsion and profession are separate fields: this one is only read, and the other is only
	 * written.
	 */
	private String profeccsion;
	private String class_name;
	private String is_friend;
	private String status;
	private String user_id;
	/**
	 * A nested UserInfo, read-only here and null until filled.
	 */
	private UserInfo user_info;
	/**
	 * class_info has only a getter; its ClassEntity items carry the choose flag that a caller can
	 * toggle.
	 */
	private ArrayList<ClassEntity> class_info;
	/**
	 * setBind_chidren stores the reference as given, so later changes to that list show through
	 * getBind_chidren.
	 */
	private ArrayList<StudentEntity> bind_chidren;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getS_id() {
		return s_id;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getGender() {
		return gender;
	}

	public String getIs_clock_notify() {
		return is_clock_notify;
	}

	public void setIs_clock_notify(String is_clock_notify) {
		this.is_clock_notify = is_clock_notify;
	}

	public String getIs_award_notify() {
		return is_award_notify;
	}

	public void setIs_award_notify(String is_award_notify) {
		this.is_award_notify = is_award_notify;
	}

	public String getIs_school_notify() {
		return is_school_notify;
	}

	public void setIs_school_notify(String is_school_notify) {
		this.is_school_notify = is_school_notify;
	}

	public String getIs_attend_notify() {
		return is_attend_notify;
	}

	public void setIs_attend_notify(String is_attend_notify) {
		this.is_attend_notify = is_attend_notify;
	}

	public void setIs_foreman(String is_foreman) {
		this.is_foreman = is_foreman;
	}

	public void setCg_id(String cg_id) {
		this.cg_id = cg_id;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public void setClass_remark(String class_remark) {
		this.class_remark = class_remark;
	}

	public void setInvitation_code(String invitation_code) {
		this.invitation_code = invitation_code;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getProfeccsion() {
		return profeccsion;
	}

	public String getClass_name() {
		return class_name;
	}

	public String getIs_friend() {
		return is_friend;
	}

	public String getStatus() {
		return status;
	}

	public String getUser_id() {
		return user_id;
	}

	public UserInfo getUser_info() {
		return user_info;
	}

	public ArrayList<ClassEntity> getClass_info() {
		return class_info;
	}

	public ArrayList<StudentEntity> getBind_chidren() {
		return bind_chidren;
	}

	public void setBind_chidren(ArrayList<StudentEntity> bind_chidren) {
		this.bind_chidren = bind_chidren;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
