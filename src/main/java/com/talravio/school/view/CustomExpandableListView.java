/*
 * An ExpandableListView that measures its height against a very large AT_MOST limit, so it reports
 * the full height of its rows and can sit inside a scrolling parent.
 */
package com.talravio.school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

public class CustomExpandableListView extends ExpandableListView {

	public CustomExpandableListView(Context context , AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 // Shifting right by 2 keeps the size within the 30 bits that MeasureSpec leaves beside
		 // its mode bits.
		 int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		 super.onMeasure(widthMeasureSpec, expandSpec); 
	}
}
