/*
 * Holder of a student record's string fields plus three boolean flags. sp_id, rank and the flags
 * are settable, the rest are read-only, and parser returns null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class StudentEntity extends Parser {

	private String id;
	private String name;
	private String cg_id;
	private String sp_id;
	private String image;
	private String student_number;
	private String remark;
	/**
	 * starts is a String here, unlike the int of the same name in AwardEntity.
	 */
	private String starts;
	private String rank;
	private String week;
	/**
	 * action, add and choose start false and change only through their setters.
	 */
	private boolean action;
	private boolean add;
	private boolean choose;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCg_id() {
		return cg_id;
	}

	public String getSp_id() {
		return sp_id;
	}

	public void setSp_id(String sp_id) {
		this.sp_id = sp_id;
	}

	public String getImage() {
		return image;
	}

	public String getStudent_number() {
		return student_number;
	}

	public String getRemark() {
		return remark;
	}

	public String getStarts() {
		return starts;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getWeek() {
		return week;
	}

	public boolean isAction() {
		return action;
	}

	public void setAction(boolean action) {
		this.action = action;
	}

	public boolean isAdd() {
		return add;
	}

	public void setAdd(boolean add) {
		this.add = add;
	}

	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
