/*
 * Masks phone numbers for display; null and any length other than 11 come back unchanged.
 */
package com.talravio.school.core.util;

public class PhoneUtils {

	/** An 11-digit number with its middle four digits masked: 13800000001 gives 138****0001. */
	public static String formatPhone(String phone) {
		if (phone == null || phone.length() != 11) return phone;
		return phone.substring(0, 3) + "****" + phone.substring(7);
	}
}
