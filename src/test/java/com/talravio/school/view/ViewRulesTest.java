package com.talravio.school.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.talravio.school.view.DatePick.adapters.NumericWheelAdapter;
import com.talravio.school.view.DatePick.widget.OnWheelChangedListener;
import com.talravio.school.view.DatePick.widget.WheelView;
import com.talravio.school.view.lettersort.CharacterParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void pinyinOfANameStartsWithWhatIsTyped() {
		// The student search matches toPinyin(name).startsWith(typed text).
		assertEquals("zhangsanfeng", CharacterParser.getInstance().toPinyin("张三丰"));
	}

	@Test
	public void draggingACyclicWheelDownWrapsToTheLastItem() {
		WheelView wheel = new WheelView(context);
		wheel.setViewAdapter(new NumericWheelAdapter(context, 1, 12, "%02d"));
		wheel.setCyclic(true);
		final List<int[]> changes = new ArrayList<>();
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView w, int oldValue, int newValue) {
				changes.add(new int[]{oldValue, newValue});
			}
		});
		wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		wheel.layout(0, 0, 200, wheel.getMeasuredHeight());
		int itemHeight = wheel.getMeasuredHeight() / 5;

		// A slow drag down by one and a quarter items shows the item before the first one.
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, 100 + itemHeight * 5 / 4, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 100 + itemHeight * 5 / 4, 0));

		assertEquals(11, wheel.getCurrentItem());
		assertEquals(1, changes.size());
		assertEquals(0, changes.get(0)[0]);
		assertEquals(11, changes.get(0)[1]);
	}

	@Test
	public void doughnutDrawsOneArcPerValueInProportion() {
		DoughnutViewMy doughnut = new DoughnutViewMy(context);
		doughnut.setData(1f, new int[]{3, 2, 35});
		doughnut.layout(0, 0, 200, 200);
		final List<Float> sweeps = new ArrayList<>();
		doughnut.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
				sweeps.add(sweepAngle);
			}
		});
		// The background ring, then each value's share of 360 degrees.
		assertTrue(sweeps.contains(27f) && sweeps.contains(18f) && sweeps.contains(315f));
		assertEquals(360f, sweeps.get(0), 0f);
	}
}
