package com.talravio.school.activity.IM.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talravio.school.activity.IM.utils.RecycleDrawable;

/**
 * ImageView that tells RecycleDrawable instances, including ones nested inside a LayerDrawable,
 * when they start or stop being displayed.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		// This has been detached from Window, so clear the drawable
		setImageDrawable(null);
		// Clearing first means the current drawable is notified as no longer displayed before the
		// view leaves the window.
		super.onDetachedFromWindow();
	}

	@Override
	public void setImageDrawable(Drawable newDrawable) {
		// Keep hold of previous Drawable
		final Drawable oldDrawable = getDrawable();

		// Call super to set new Drawable
		super.setImageDrawable(newDrawable);

		// Notify new Drawable that it is being displayed
		notifyDrawable(newDrawable, true);

		// Notify old Drawable so it is no longer being displayed
		notifyDrawable(oldDrawable, false);
	}

	/**
	 * Notifies the drawable that it's displayed state has changed.
	 * 
	 * @param drawable
	 * @param isDisplayed
	 */
	private static void notifyDrawable(Drawable drawable,
			final boolean isDisplayed) {
		// Null and other drawable types pass through with no effect. Layers are walked
		// recursively, so nested RecycleDrawables are reached at any depth.
		if (drawable instanceof RecycleDrawable) {
			((RecycleDrawable) drawable).setRecycled(isDisplayed);
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
				notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
			}
		}
	}
	
}
