/*
 * Holds up to four check slots, named first through four, each as a pair of strings: a value and
 * its type. Values stay exactly as the JSON sends them, so any time or number formatting is left
 * to the caller. When Gson fills the object from a response, a missing key leaves that field null.
 * The parser override does no mapping and returns null without reading its argument.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class GrowAtend extends Parser {
	
	private String first_daka_type;
	private String first_daka;
	private String two_daka_type;
	private String two_daka;
	private String three_daka_type;
	private String three_daka;
	private String four_daka_type;
	private String four_daka;
	public String getFirst_daka_type() {
		return first_daka_type;
	}
	public void setFirst_daka_type(String first_daka_type) {
		this.first_daka_type = first_daka_type;
	}
	public String getFirst_daka() {
		return first_daka;
	}
	public void setFirst_daka(String first_daka) {
		this.first_daka = first_daka;
	}
	public String getTwo_daka_type() {
		return two_daka_type;
	}
	public void setTwo_daka_type(String two_daka_type) {
		this.two_daka_type = two_daka_type;
	}
	public String getTwo_daka() {
		return two_daka;
	}
	public void setTwo_daka(String two_daka) {
		this.two_daka = two_daka;
	}
	public String getThree_daka_type() {
		return three_daka_type;
	}
	public void setThree_daka_type(String three_daka_type) {
		this.three_daka_type = three_daka_type;
	}
	public String getThree_daka() {
		return three_daka;
	}
	public void setThree_daka(String three_daka) {
		this.three_daka = three_daka;
	}
	public String getFour_daka_type() {
		return four_daka_type;
	}
	public void setFour_daka_type(String four_daka_type) {
		this.four_daka_type = four_daka_type;
	}
	public String getFour_daka() {
		return four_daka;
	}
	public void setFour_daka(String four_daka) {
		this.four_daka = four_daka;
	}
	@Override
	public <T> T parser(T data) {
		return null;
	}

}
