package com.talravio.school.view.DatePick.widget;

/**
 * 滚轮当前项改变的监听
 */
public interface OnWheelChangedListener {
	/**
	 * Called when the wheel's current item changes.
	 *
	 * @param wheel    the wheel that changed
	 * @param oldValue the old current item (index)
	 * @param newValue the new current item (index)
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
