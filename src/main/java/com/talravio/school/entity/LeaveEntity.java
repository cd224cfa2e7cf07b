/*
 * Holder of a leave record's string fields. Only type and remark have setters; the others have
 * none in this class. parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class LeaveEntity extends Parser {

	private String id;
	private String name;
	private String image;
	private String type;
	private String remark;
	private String createdtime;
	private String start_time;
	private String end_time;
	private String status;
	/**
	 * start_time, end_time and day are all strings; no date parsing happens here.
	 */
	private String day;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreatedtime() {
		return createdtime;
	}

	public String getStart_time() {
		return start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getStatus() {
		return status;
	}

	public String getDay() {
		return day;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
