/*
 * Read-only pair of strings, type and stu_id; parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class JpushEntity extends Parser {

	private String type;
	private String stu_id;

	public String getType() {
		return type;
	}

	public String getStu_id() {
		return stu_id;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
