// Stand-in for the IM UI kit's EaseTitleBar: a bar with a clickable image on its right.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class EaseTitleBar extends RelativeLayout {

    private final FrameLayout rightLayout;
    private final ImageView rightImage;

    /**
     * There is no title, no left button and no XML attribute reading here, while the kit's title
     * bar has all three.
     */
    public EaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        rightLayout = new FrameLayout(context);
        rightImage = new ImageView(context);
        rightLayout.addView(rightImage);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        addView(rightLayout, params);
    }

    public void setRightImageResource(int resId) {
        rightImage.setImageResource(resId);
    }

    public void setRightLayoutClickListener(View.OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }

    public View getRightLayout() {
        return rightLayout;
    }
}
