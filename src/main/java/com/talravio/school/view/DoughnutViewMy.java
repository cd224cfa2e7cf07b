/*
 * Draws a ring chart. A light grey full ring is drawn first as background. The values passed to
 * setData are then drawn over it as coloured arcs sized by their share of the total, starting at
 * the top. onMeasure uses a 400 px default, and the ring sits in a centred square inside the view.
 * setData stores the values and total that drawSegments reads, and asks for a redraw only when the
 * total is positive.
 */
package com.talravio.school.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.talravio.school.R;

/** 
 * @Title: DoughnutViewMy
 * @Description: 甜甜圈-自定义
 */
public class DoughnutViewMy extends View {
	private int viewWidth;
	private int viewHeight;
    private int[] colors = { 0xFF00FF00 };
    private float sweepAngle;
    private Paint paint;
    private Context context;
	/**
	 * Sum of the values; drawSegments draws no arcs while it is 0 or less.
	 */
	private int total = 0;
	private int[] values = {};
	/**
	 * Colour i is used for values[i], in order, starting again after the last colour.
	 */
	private int[] segmentColors = {0xFFFAC748, 0xFFFF8A01, 0xFF36A5FF };

    public DoughnutViewMy(Context context) {
		super(context);
		sweepAngle = 0;
		paint = new Paint();
		this.context = context;
	}

	public DoughnutViewMy(Context context, AttributeSet attrs) {
		super(context, attrs);
		sweepAngle = 0;
		paint = new Paint();
		this.context = context;
	}

	public DoughnutViewMy(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sweepAngle = 0;
		paint = new Paint();
		this.context = context;
	}
	
	private void updateSize() {
		viewWidth = DoughnutViewMy.this.getWidth();
		viewHeight = DoughnutViewMy.this.getHeight();
	}

	private void resetPaint() {
		paint.reset();
		paint.setAntiAlias(true);
	}

    public void setData(float sweepAngle, int[] values){
		this.sweepAngle = sweepAngle;
		this.values = values;
		this.total = 0;
		// Null or empty values leave total at 0, and a sum of 0 or less skips invalidate, so the
		// view keeps what it showed until its next redraw.
		if(values != null && values.length > 0){
			for(int i = 0 ; i < values.length; i++){
				this.total += values[i];
			}
			if(this.total > 0){
				this.invalidate();
			}
		}
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	updateSize();
    	resetPaint();

        // Ring thickness is 15% of half the shorter side, with the integer halving done first. For
        // example, 400×300 gives 150 × 0.15 = 22.5 px.
        float minLen = Math.min(viewWidth, viewHeight) / 2 * 0.15f;
    	paint.setStrokeWidth(minLen);
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setColor(ContextCompat.getColor(context, R.color.gray_f8));
    	paint.setAntiAlias(true);
    	//绘制底色环
    	RectF rectF = new RectF(minLen / 2 + (viewWidth > viewHeight ? Math.abs(viewWidth - viewHeight) / 2 : 0),
    			minLen / 2 + (viewHeight > viewWidth ? Math.abs(viewHeight - viewWidth) / 2 : 0),
    			viewWidth - (viewWidth > viewHeight ? Math.abs(viewWidth - viewHeight) / 2 : 0) - minLen / 2, 
    			viewHeight - (viewHeight > viewWidth ? Math.abs(viewHeight - viewWidth) / 2 : 0) - minLen / 2);
    	// The rectangle is the centred square of the shorter side, inset by half the stroke so the
    	// stroke stays inside the view. For 400×300 it spans 61.25 to 338.75 across and 11.25 to
    	// 288.75 down.
    	canvas.drawArc(rectF, 0, 360, false, paint);
    	
    	resetPaint();
        // On a Canvas, angle 0 is at 3 o'clock; turning the canvas by -90° about the centre moves
        // angle 0 to 12 o'clock.
        canvas.rotate(-90, viewWidth / 2, viewHeight / 2);
        paint.setStrokeWidth(minLen);
        paint.setStyle(Paint.Style.STROKE);

        drawSegments(canvas);
    }

    private void drawSegments(Canvas canvas){
        float minLen = Math.min(viewWidth, viewHeight) / 2 * 0.15f;
        RectF rectF = new RectF(minLen / 2 + (viewWidth > viewHeight ? Math.abs(viewWidth - viewHeight) / 2 : 0),
                                minLen / 2 + (viewHeight > viewWidth ? Math.abs(viewHeight - viewWidth) / 2 : 0),
                                viewWidth-(viewWidth > viewHeight ? Math.abs(viewWidth - viewHeight) / 2 : 0) - minLen / 2,
                                viewHeight-(viewHeight > viewWidth ? Math.abs(viewHeight - viewWidth) / 2 : 0) - minLen / 2);
		if(this.total > 0){
			float startAngle = 0f;
			float angle = 0f;
			for(int i = 0 ; i < values.length; i++){
				paint.setColor(segmentColors[i % segmentColors.length]);
				startAngle+=angle;
				// Computed in integer arithmetic, and each arc starts where the previous one
				// ended. For example, values {1, 2, 4} give 51, 102 and 205 degrees.
				angle = 360*values[i]/total;
				//绘制出多种颜色，依据次数分布
				canvas.drawArc(rectF, startAngle, angle, false, paint);
				canvas.drawArc(rectF, 0, sweepAngle, false, paint);
			}
		}
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureSize(widthMeasureSpec);
		int height = measureSize(heightMeasureSpec);
		//适宜的高度
		setMeasuredDimension(width, height);
	}

	/**
	 * Returns the given size under EXACTLY, the smaller of 400 and the limit under AT_MOST, and
	 * 400 when the size is unspecified.
	 */
	private int measureSize(int measureSpec){
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		int result = 400;
		if (mode == MeasureSpec.EXACTLY){
			result = size;
		} else if (mode == MeasureSpec.AT_MOST){
			result = Math.min(result, size);
		}
		return result;
	}
}
