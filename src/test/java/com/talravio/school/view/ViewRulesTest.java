/*
 * Checks two custom views in isolation: the arc angles the doughnut chart draws, and the title bar
 * handing centre taps to its listener.
 */
package com.talravio.school.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.talravio.school.R;
import com.talravio.school.view.title.TitleBar;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		// This Canvas only records each sweep angle in drawArc, so the test checks angles without
		// reading pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
				sweeps.add(sweepAngle);
			}
		};
		doughnut.draw(canvas);
		// The background ring, then each value's share of 360 degrees.
		assertTrue(sweeps.contains(27f) && sweeps.contains(18f) && sweeps.contains(315f));
		assertEquals(360f, sweeps.get(0), 0f);
		// More values than colours still draw.
		sweeps.clear();
		doughnut.setData(1f, new int[]{1, 1, 1, 1});
		doughnut.draw(canvas);
		// Four equal values give 360 / 4 = 90 each.
		assertTrue(sweeps.contains(90f));
	}

	@Test
	public void titleBarPassesCenterTapsToItsListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The title layout is set as the content, so the view with id ctv exists to be clicked.
		activity.setContentView(R.layout.public_title_bar);
		final List<View> taps = new ArrayList<>();
		new TitleBar(activity).setCenterVisible(true).setCenterText("通知").setCenterImageVisible(true)
				.setCenterClickListener((v, args) -> taps.add(v)).apply();
		activity.findViewById(R.id.ctv).performClick();
		assertEquals(1, taps.size());
	}
}
