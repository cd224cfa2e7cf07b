/*
 * Read-only holder of a task record's six string fields, among them cg_name and end_time; nothing
 * in the class sets them, and parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class TaskEntity extends Parser {

	private String cg_name;
	private String end_time;
	private String remark;
	private String image;
	private String realname;
	private String profession;

	public String getCg_name() {
		return cg_name;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getRemark() {
		return remark;
	}

	public String getImage() {
		return image;
	}

	public String getRealname() {
		return realname;
	}

	public String getProfession() {
		return profession;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
