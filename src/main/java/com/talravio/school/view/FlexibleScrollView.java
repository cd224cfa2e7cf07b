/*
 * A ScrollView that lets its content be pulled past its top and bottom edges by up to 100 dp. The
 * distance is converted to pixels when each instance is built and handed to ScrollView's own
 * overscroll handling.
 */
package com.talravio.school.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * @Description: scrollView弹性效果
 *
 */
public class FlexibleScrollView extends ScrollView {
    private Context context;
    // maximum pixel overscroll
    private static int MAX_OVER_SCROLL = 100;


    public FlexibleScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        scaleMaxOverScroll();
    }

    public FlexibleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        scaleMaxOverScroll();
    }

    public FlexibleScrollView(Context context) {
        super(context);
        this.context = context;
        scaleMaxOverScroll();
    }

    private void scaleMaxOverScroll() {
        float scale = this.context.getResources().getDisplayMetrics().density;
        // The limit is static and shared by all instances, and each new instance rewrites it. For
        // example, a density of 2.0 gives 200 px.
        MAX_OVER_SCROLL = (int) (100f * scale);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
                                   int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                   int maxOverScrollY, boolean isTouchEvent) {

        // Only the vertical limit is replaced; the horizontal one passes through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, MAX_OVER_SCROLL,
                isTouchEvent);
    }

}
