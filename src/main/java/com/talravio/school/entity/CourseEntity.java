/*
 * Holds a course's id and name, both settable so an instance can be built in code; parser returns
 * null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class CourseEntity extends Parser {

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
