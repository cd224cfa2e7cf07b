/*
 * Draws a horizontal progress bar with the percentage text placed where the reached part ends, and
 * a line of a different colour on each side of it. setProgress clamps the value and asks for a
 * redraw, onMeasure asks for one line of text plus padding, and onDraw works out every position
 * again from the current size.
 */
package com.talravio.school.view.numberprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向进度条，进度位置上显示百分比文字
 */
public class NumberProgressBar extends View {

	private static final int MAX = 100;
	private static final int REACHED_COLOR = 0xFF3676E0;
	private static final int UNREACHED_COLOR = 0xFFCCCCCC;

	private int progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixels per dp, used for the 2 dp line thickness and the 3 dp gap between each line and the
	 * text.
	 */
	private final float density;

	public NumberProgressBar(Context context) {
		this(context, null);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		// The text is 10 sp, so it follows the user's font scale.
		paint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Progress in percent, kept within 0..100.
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps this height unless the parent's spec forces a different one.
		int height = (int) (paint.getFontSpacing() + getPaddingTop() + getPaddingBottom());
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = progress + "%";
		float left = getPaddingLeft();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float textWidth = paint.measureText(text);
		float gap = 3 * density;
		float centerY = getHeight() / 2f;
		// The text sits where the reached part ends; the bars run on either side of it.
		float textStart = left + (width - textWidth) * progress / MAX;
		paint.setStrokeWidth(2 * density);
		paint.setColor(REACHED_COLOR);
		// At 0% textStart equals left, so the reached line is skipped rather than drawn with zero
		// or negative length.
		if (textStart - gap > left) {
			canvas.drawLine(left, centerY, textStart - gap, centerY, paint);
		}
		// Shifting by half of descent plus ascent centres the glyphs vertically on centerY.
		canvas.drawText(text, textStart, centerY - (paint.descent() + paint.ascent()) / 2, paint);
		paint.setColor(UNREACHED_COLOR);
		// Near 100% no room is left after the text, so the unreached line is skipped.
		if (textStart + textWidth + gap < left + width) {
			canvas.drawLine(textStart + textWidth + gap, centerY, left + width, centerY, paint);
		}
	}
}
