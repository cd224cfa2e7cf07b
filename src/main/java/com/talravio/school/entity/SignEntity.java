/*
 * Read-only holder of a sign record's six string fields, including image and student_number;
 * nothing in the class sets them, and parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class SignEntity extends Parser {

	private String createdtime;
	private String type;
	private String remark;
	private String image;
	private String name;
	private String student_number;

	public String getCreatedtime() {
		return createdtime;
	}

	public String getType() {
		return type;
	}

	public String getRemark() {
		return remark;
	}

	public String getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public String getStudent_number() {
		return student_number;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
