/*
 * Holds one notification record: an id, a date string and lists of award, class and sign entries.
 * Gson matches JSON keys to the private field names, so the keys must read award_list, class_info
 * and sign_info; a list absent from the JSON stays null.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

import java.util.List;

public class NotifyEntity extends Parser {

	private String id;
	private String date;
	private List<AwardEntity> award_list;
	private List<ClassSignInfo> class_info;
	private List<SignEntity> sign_info;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public List<AwardEntity> getAward_list() {
		return award_list;
	}

	public void setAward_list(List<AwardEntity> award_list) {
		this.award_list = award_list;
	}

	/**
	 * This pair and getSign_info/setSign_info read and write the same sign_info field, so a change
	 * through either pair is seen by the other.
	 */
	public List<SignEntity> getSignList() {
		return sign_info;
	}

	public void setSignList(List<SignEntity> sign_info) {
		this.sign_info = sign_info;
	}

	public List<SignEntity> getSign_info() {
		return sign_info;
	}

	public void setSign_info(List<SignEntity> sign_info) {
		this.sign_info = sign_info;
	}

	public List<ClassSignInfo> getClass_info() {
		return class_info;
	}

	public void setClass_info(List<ClassSignInfo> class_info) {
		this.class_info = class_info;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}

}
