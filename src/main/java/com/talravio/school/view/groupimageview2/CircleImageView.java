/*
 * Adds nothing but its two constructors; the circular clipping comes from RoundImageView's onDraw.
 */
package com.talravio.school.view.groupimageview2;

import android.content.Context;
import android.util.AttributeSet;

import com.talravio.school.view.RoundImageView;

/**
 * 圆形的群头像，由AvatarUtils.showGroupAvatarAsyc合成成员头像
 */
public class CircleImageView extends RoundImageView {

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
