/*
 * Holder of a timetable slot's string fields with a nested list of slots. ct_id, sequence,
 * start_time, end_time and list are settable, the rest are read-only, and parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

import java.util.ArrayList;

public class TimeTableEntity extends Parser {

	private String ct_id;
	/**
	 * sequence is a string, so sorting slots by it compares text unless it is parsed first: "10"
	 * sorts before "2".
	 */
	private String sequence;
	private String start_time;
	private String end_time;
	private String week;
	private String course_name;
	private String realname;
	private String cg_name;
	/**
	 * Child slots of the same type; the list is null until setList, which stores it as given.
	 */
	private ArrayList<TimeTableEntity> list;

	public String getCt_id() {
		return ct_id;
	}

	public void setCt_id(String ct_id) {
		this.ct_id = ct_id;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getWeek() {
		return week;
	}

	public String getCourse_name() {
		return course_name;
	}

	public String getRealname() {
		return realname;
	}

	public String getCg_name() {
		return cg_name;
	}

	public ArrayList<TimeTableEntity> getList() {
		return list;
	}

	public void setList(ArrayList<TimeTableEntity> list) {
		this.list = list;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
