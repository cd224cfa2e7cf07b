/*
 * Holder of a class record's read-only string fields plus a choose flag; parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class ClassEntity extends Parser {

	private String cg_id;
	private String remark;
	private String course_id;
	private String name;
	/**
	 * The only writable field; it stays false until setChoose is called.
	 */
	private boolean choose;

	public String getCg_id() {
		return cg_id;
	}

	public String getRemark() {
		return remark;
	}

	public String getCourse_id() {
		return course_id;
	}

	public String getName() {
		return name;
	}

	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
