/*
 * Read-only holder of a user's profile fields, including token and invitation_code. Only
 * is_school_notify and is_attend_notify are settable, and parser returns null. LoginBean nests one
 * as user_info.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class UserInfo extends Parser {

	private String id;
	private String cg_id;
	private String image;
	private String telphone;
	private String realname;
	private String is_foreman;
	private String profession;
	/**
	 * These flags are kept as strings; their setters change only this object, and this class makes
	 * no call.
	 */
	private String is_school_notify;
	private String is_attend_notify;
	private String class_remark;
	private String invitation_code;
	/**
	 * token is only read here; LoginBean has the setter of that name.
	 */
	private String token;
	private String s_id;

	public String getId() {
		return id;
	}

	public String getCg_id() {
		return cg_id;
	}

	public String getImage() {
		return image;
	}

	public String getTelphone() {
		return telphone;
	}

	public String getRealname() {
		return realname;
	}

	public String getIs_foreman() {
		return is_foreman;
	}

	public String getProfession() {
		return profession;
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

	public String getClass_remark() {
		return class_remark;
	}

	public String getInvitation_code() {
		return invitation_code;
	}

	public String getToken() {
		return token;
	}

	public String getS_id() {
		return s_id;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
