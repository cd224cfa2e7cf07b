/*
 * Read-only holder of an exam record's five string fields; nothing in the class sets them, and
 * parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class ExamEntity extends Parser {

	private String id;
	private String title;
	private String remark;
	private String exam_time;
	private String type;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getRemark() {
		return remark;
	}

	public String getExam_time() {
		return exam_time;
	}

	public String getType() {
		return type;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
