/*
 * Holds one user device string from a response; parser returns null without reading its argument.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class IccidEntity extends Parser {
	
	private String user_device;

	public String getUser_device() {
		return user_device;
	}

	public void setUser_device(String user_device) {
		this.user_device = user_device;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
