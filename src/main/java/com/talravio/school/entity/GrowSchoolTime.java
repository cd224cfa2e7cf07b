/*
 * Holds four time strings for a school day, kept exactly as the response sends them, with no
 * parsing or check that they are in order. A missing key leaves its field null, and the parser
 * override returns null without reading its argument.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class GrowSchoolTime extends Parser {

	private String school_time;
	private String quitting_time_am;
	private String school_time_pm;
	private String quitting_time;

	public String getSchool_time() {
		return school_time;
	}

	public void setSchool_time(String school_time) {
		this.school_time = school_time;
	}

	public String getQuitting_time_am() {
		return quitting_time_am;
	}

	public void setQuitting_time_am(String quitting_time_am) {
		this.quitting_time_am = quitting_time_am;
	}

	public String getSchool_time_pm() {
		return school_time_pm;
	}

	public void setSchool_time_pm(String school_time_pm) {
		this.school_time_pm = school_time_pm;
	}

	public String getQuitting_time() {
		return quitting_time;
	}

	public void setQuitting_time(String quitting_time) {
		this.quitting_time = quitting_time;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
