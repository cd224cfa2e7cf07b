package com.talravio.school.activity.IM.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class EaseViewGroup extends ViewGroup {

	public EaseViewGroup(Context context) {
		super(context);
	}

	public EaseViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Flow layout: measured children go left to right and wrap to a new line when the next one
	 * would pass the group's own width r - l; a line is as tall as its tallest child.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childCount = getChildCount();
		int row = 0;
		int lengthX = 0;
		int lengthY = 0;

		for(int i=0;i<childCount;i++){
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			// Example: widths 60, 60, 60 with r - l = 150 put the third child at x = 0 on the next
			// line.
			if(width + lengthX > r - l){
				lengthX = 0;
				lengthY += row;
				row = 0;
			}
			if(height > row){
				row = height;
			}
			child.layout(lengthX, lengthY, lengthX + width, lengthY + height);
			
			lengthX += width;
		}

	}

	/**
	 * Always takes the full size from both specs, and measures the children with those same specs.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

}
