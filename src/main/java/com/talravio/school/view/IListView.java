/*
 * Measures a ListView at the full height of all its rows, so an enclosing scroll container does
 * the scrolling.
 */
package com.talravio.school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * @Title: IListView
 * @Description: 放在ScrollView里的ListView，显示全部行，由外层ScrollView滚动
 */
public class IListView extends ListView {

	public IListView(Context context) {
		super(context);
	}

	public IListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST height this large makes the list measure every row, so it never scrolls itself.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
