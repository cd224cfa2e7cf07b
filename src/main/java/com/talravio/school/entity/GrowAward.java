/*
 * Holds two star counts, total and today, as strings from the response; a missing key leaves its
 * field null, and parser returns null without reading its argument.
 */
package com.talravio.school.entity;

import com.talravio.school.net.Parser;

public class GrowAward extends Parser {
	
	private String total_starts;
	private String today_starts;
	public String getTotal_starts() {
		return total_starts;
	}
	public void setTotal_starts(String total_starts) {
		this.total_starts = total_starts;
	}
	public String getToday_starts() {
		return today_starts;
	}
	public void setToday_starts(String today_starts) {
		this.today_starts = today_starts;
	}
	@Override
	public <T> T parser(T data) {
		return null;
	}

}
