/*
 * Groups three lists from one response, star totals, check slots and school times, each typed with
 * the entity that Gson maps its elements into. Fields are public, so callers may read them
 * directly or through the accessors; a list absent from the JSON stays null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

import java.util.ArrayList;

public class GrowEntity extends Parser {
	
	public ArrayList<GrowAward> award;
	public ArrayList<GrowAtend> attend;
	public ArrayList<GrowSchoolTime> school_time;
	
	public ArrayList<GrowAward> getAward() {
		return award;
	}
	public void setAward(ArrayList<GrowAward> award) {
		this.award = award;
	}
	public ArrayList<GrowAtend> getAttend() {
		return attend;
	}
	public void setAttend(ArrayList<GrowAtend> attend) {
		this.attend = attend;
	}
	public ArrayList<GrowSchoolTime> getSchool_time() {
		return school_time;
	}
	public void setSchool_time(ArrayList<GrowSchoolTime> school_time) {
		this.school_time = school_time;
	}
	@Override
	public <T> T parser(T data) {
		return null;
	}

}
