/*
 * Draws a vertical wheel of the adapter's items around a current item, and changes that item as
 * the user drags or flings. Touches go through a GestureDetector: drags feed doScroll directly,
 * while flings start the Scroller, whose positions computeScroll passes to doScroll frame by
 * frame. doScroll keeps a pixel offset shorter than one item height and turns each whole item
 * height into a setCurrentItem call, which tells the changing listeners. justify snaps the
 * leftover offset once motion ends, and onDraw lays the items out from currentItem plus that
 * offset.
 */
package com.talravio.school.view.DatePick.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.talravio.school.view.DatePick.adapters.NumericWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @Title: WheelView
 * @Description: 滚轮选择控件，上下拖动或甩动改变当前项
 */
public class WheelView extends View {

	private static final int TEXT_COLOR = 0xFF999999;
	private static final int CURRENT_TEXT_COLOR = 0xFF333333;
	private static final int LINE_COLOR = 0xFFDDDDDD;

	private NumericWheelAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private boolean cyclic;
	/** How far, in pixels, the items are dragged down from their rest place (negative: up). */
	private int scrollingOffset;
	/**
	 * The Scroller's last y during a fling, so that computeScroll passes on only the change since
	 * the previous frame.
	 */
	private int lastFlingY;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling so the finger takes over.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous y minus the current one, so negating it gives a
				// positive delta when the finger moves down.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling starts at y 0, so lastFlingY must restart at 0 as well.
				lastFlingY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x3FFFFFFF, 0x3FFFFFFF);
				invalidate();
				return true;
			}
		});
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// A shorter range (a shorter month) keeps the current item inside it.
		if (currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index the current item and tells the changing listeners. On a cyclic wheel an index
	 * out of range wraps round; otherwise it is ignored.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Wraps in both directions: with 12 items, -1 becomes 11 and 12 becomes 0.
			index = (index % count + count) % count;
		}
		// Setting the same index again fires no listener.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemHeight() {
		// One item row is 2.2 times the text size; for example, 15 px text gives a 33 px row.
		return (int) (textSizePx() * 2.2f);
	}

	private float textSizePx() {
		return adapter != null ? adapter.getTextSizePx() : 15 * getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Moves the items by delta pixels; each whole item height passed changes the current item.
	 */
	private void doScroll(int delta) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		int count = adapter.getItemsCount();
		scrollingOffset += delta;
		// Division truncates toward zero. With itemHeight 33, an offset of 40 passes 1 item back
		// (pos = currentItem - 1, with 7 left over), and an offset of -40 passes 1 item forward.
		int passed = scrollingOffset / itemHeight;
		int pos = currentItem - passed;
		if (!cyclic && pos < 0) {
			// On a plain wheel the number of passes is cut to what reaches the first or last item.
			passed = currentItem;
			pos = 0;
		} else if (!cyclic && pos >= count) {
			passed = currentItem - count + 1;
			pos = count - 1;
		}
		scrollingOffset -= passed * itemHeight;
		if (!cyclic && (pos == 0 && scrollingOffset > 0 || pos == count - 1 && scrollingOffset < 0)) {
			// The ends of a plain wheel stop the drag.
			scrollingOffset = 0;
			scroller.forceFinished(true);
		}
		setCurrentItem(pos);
		invalidate();
	}

	/** Settles on the nearest item once the drag or fling ends. */
	private void justify() {
		int itemHeight = getItemHeight();
		// An offset of half an item or less springs back to 0. A larger one is scrolled on to a
		// full item height: for example, an offset of 20 out of 33 adds 13, which moves to the
		// previous item.
		if (Math.abs(scrollingOffset) > itemHeight / 2) {
			doScroll(scrollingOffset > 0 ? itemHeight - scrollingOffset : -itemHeight - scrollingOffset);
		}
		scrollingOffset = 0;
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastFlingY);
			lastFlingY = y;
			// When the fling ends, the leftover offset is snapped; until then, each frame asks for
			// another computeScroll.
			if (scroller.isFinished()) {
				justify();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Keeps the parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// A fling makes the detector return true, and justify then runs when the fling ends in
		// computeScroll; a plain drag ends here instead.
		if (!handled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(textSizePx());
		int width = 0;
		if (adapter != null && adapter.getItemsCount() > 0) {
			// The wheel is as wide as the wider of the first and last texts.
			width = (int) Math.max(paint.measureText(adapter.getItemText(0)),
					paint.measureText(adapter.getItemText(adapter.getItemsCount() - 1)));
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		paint.setTextSize(textSizePx());
		// Half of ascent plus descent, negated, shifts the baseline so that the middle of the text
		// sits on the row centre.
		float textOffset = -(paint.ascent() + paint.descent()) / 2;
		// One extra row on each side fills the gap a partly scrolled wheel opens at its edge; for
		// example, 5 visible items draw rows -3 to 3.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItemText(index);
			paint.setColor(i == 0 ? CURRENT_TEXT_COLOR : TEXT_COLOR);
			canvas.drawText(text, (getWidth() - paint.measureText(text)) / 2,
					centerY + i * itemHeight + scrollingOffset + textOffset, paint);
		}
		// Two lines mark the current item's row.
		paint.setColor(LINE_COLOR);
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
	}
}
