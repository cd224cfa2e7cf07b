/*
 * Plain holder for two product amount strings; unlike most entities here it does not extend
 * Parser, so ApiClient cannot take it as the parse class.
 */
package com.talravio.school.entity;

public class CommissionMeal {
	
	private String product_amount;
	private String product_amount_persons;
	public String getProduct_amount() {
		return product_amount;
	}
	public void setProduct_amount(String product_amount) {
		this.product_amount = product_amount;
	}
	public String getProduct_amount_persons() {
		return product_amount_persons;
	}
	public void setProduct_amount_persons(String product_amount_persons) {
		this.product_amount_persons = product_amount_persons;
	}

}
