/*
 * Supplies the item count, item text and text size that WheelView draws for a contiguous integer
 * range. Index 0 maps to minValue, and each text is the formatted value followed by the label.
 */
package com.talravio.school.view.DatePick.adapters;

import android.content.Context;

/**
 * 数字滚轮的数据：从min到max的整数，按format显示并加上label
 */
public class NumericWheelAdapter {

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private final String format;
	private String label = "";
	private int textSize = 15;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	public void setLabel(String label) {
		this.label = label == null ? "" : label;
	}

	/**
	 * Text size in sp.
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public int getItemsCount() {
		// Both ends are included: 1 to 12 gives 12 items, and a max one below min gives 0.
		return maxValue - minValue + 1;
	}

	/**
	 * The text of item index, counted from min; for example "%02d" and label " 月" give "05 月".
	 */
	public String getItemText(int index) {
		int value = minValue + index;
		return (format != null ? String.format(format, value) : Integer.toString(value)) + label;
	}

	/** The text size in pixels. */
	public float getTextSizePx() {
		// scaledDensity also follows the user's font size setting, so 15 sp at a scaledDensity of
		// 2 gives 30 px.
		return textSize * context.getResources().getDisplayMetrics().scaledDensity;
	}
}
