/*
 * Lets ViewPager decide whether to intercept each touch, but swallows the IllegalArgumentException
 * that decision can throw and treats the event as not intercepted.
 */
package com.talravio.school.view.imageviewpager.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that drops the touch events its children's gestures make it fail on, instead of
 * crashing.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event to the child views, so the gesture goes on instead
			// of ending the app.
			return false;
		}
	}
}
