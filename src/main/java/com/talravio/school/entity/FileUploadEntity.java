/*
 * Carries a single read-only fid string; parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class FileUploadEntity extends Parser {

	private String fid;

	public String getFid() {
		return fid;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
