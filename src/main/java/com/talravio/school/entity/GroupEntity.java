/*
 * Holder of a group record's string fields with a nested member list; only members has a setter,
 * and parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

import java.util.List;

public class GroupEntity extends Parser {

	private String id;
	private String hx_group_id;
	private String name;
	private String desc;
	private String image;
	private String realname;
	private String owner_name;
	private String member_name;
	private String status;
	private String role;
	/**
	 * Members are GroupEntity objects themselves and can nest further; the list is null until
	 * setMembers, which stores it as given.
	 */
	private List<GroupEntity> members;

	public String getId() {
		return id;
	}

	public String getHx_group_id() {
		return hx_group_id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getImage() {
		return image;
	}

	public String getRealname() {
		return realname;
	}

	public String getOwner_name() {
		return owner_name;
	}

	public String getMember_name() {
		return member_name;
	}

	public String getStatus() {
		return status;
	}

	public String getRole() {
		return role;
	}

	public List<GroupEntity> getMembers() {
		return members;
	}

	public void setMembers(List<GroupEntity> members) {
		this.members = members;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
