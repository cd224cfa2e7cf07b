/*
 * Read-only holder of a notice's id, createdtime, remark and type strings; parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class ParentsNotifyEntity extends Parser {

	private String id;
	private String createdtime;
	private String remark;
	private String type;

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

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
