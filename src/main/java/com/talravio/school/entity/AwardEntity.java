/*
 * Read-only holder of an award record's fields, all strings except starts; no code here sets them,
 * and parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class AwardEntity extends Parser {

	private String id;
	private String createdtime;
	private String remark;
	private String type;
	private String is_process;
	private String profession;
	private String realname;
	/**
	 * Because it is an int, starts reads 0 when never set, where the strings read null.
	 */
	private int starts;

	public String getId() {
		return id;
	}

	public String getCreatedtime() {
		return createdtime;
	}

	public String getRemark() {
		return remark;
	}

	public String getType() {
		return type;
	}

	public String getIs_process() {
		return is_process;
	}

	public String getProfession() {
		return profession;
	}

	public String getRealname() {
		return realname;
	}

	public int getStarts() {
		return starts;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
