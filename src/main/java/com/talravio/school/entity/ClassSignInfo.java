/*
 * Read-only holder of four sign counts kept as strings, so callers must parse them before
 * computing; parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class ClassSignInfo extends Parser {

	private String number;
	private String sign_number;
	private String late;
	private String leave_early;

	public String getNumber() {
		return number;
	}

	public String getSign_number() {
		return sign_number;
	}

	public String getLate() {
		return late;
	}

	public String getLeave_early() {
		return leave_early;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
