/*
 * A Chronometer that always reports its window as visible to the base class. The base Chronometer
 * stops ticking while its window is hidden, so once started this one keeps counting when the
 * screen is hidden.
 */
package com.talravio.school.activity.IM.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Chronometer;

public class MyChronometer extends Chronometer {

    public MyChronometer (Context context,
                          AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyChronometer (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyChronometer (Context context){
        super(context);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // always pass VISIBLE, ignoring the real window visibility
        super.onWindowVisibilityChanged(View.VISIBLE);
    }
}
