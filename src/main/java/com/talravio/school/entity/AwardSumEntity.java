/*
 * Holds two lists from one response, award records and star totals, as public fields with
 * accessors; its parser override returns null without reading its argument.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

import java.util.ArrayList;

public class AwardSumEntity extends Parser {
	
	public ArrayList<AwardEntity> list;
	public ArrayList<GrowAward> award;
	
	public ArrayList<AwardEntity> getList() {
		return list;
	}
	public void setList(ArrayList<AwardEntity> list) {
		this.list = list;
	}
	public ArrayList<GrowAward> getAward() {
		return award;
	}
	public void setAward(ArrayList<GrowAward> award) {
		this.award = award;
	}
	@Override
	public <T> T parser(T data) {
		return null;
	}

}
