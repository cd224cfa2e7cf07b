package com.talravio.school.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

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
