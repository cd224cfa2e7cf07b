/*
 * Holds four strings for an order: name, phone, card id and insure date, with the setters grouped
 * before the getters. The date is kept as raw text, so any format check is left to the caller;
 * parser returns null without reading its argument.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class OrderEntitys extends Parser {

	private String name;
	private String phone;
	private String card_ID;
	private String insure_date;
	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setCard_ID(String card_ID) {
		this.card_ID = card_ID;
	}

	public void setInsure_date(String insure_date) {
		this.insure_date = insure_date;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public String getCard_ID() {
		return card_ID;
	}
	public String getInsure_date() {
		return insure_date;
	}

	@Override
	public <T> T parser(T data) {
		return null;
	}
}
