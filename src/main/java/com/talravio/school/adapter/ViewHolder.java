package com.talravio.school.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * View holder for adapter rows; caches child views by id.
 */
public class ViewHolder {

	private final SparseArray<View> views;
	private View convertView;
	@SuppressWarnings("unused")
	private int position;

	private ViewHolder(Context context, ViewGroup parent, int layoutId,
                       int position) {
		this.position = position;
		this.views = new SparseArray<View>();
		convertView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		// The holder rides on the row's tag, so a recycled row hands back the same holder with its
		// cached child views.
		convertView.setTag(this);
	}

	public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId, position);
		}
		// Assumes every recycled view was built by this class; a view carrying any other tag fails
		// this cast.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return convertView;
	}

	/**
	 * Returns the child view with the given id, looking it up only once.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			// An id not found in the row is cached as null, so the lookup is repeated on every
			// later call.
			views.put(viewId, view);
		}
		return (T) view;
	}

	/**
	 * Sets the text of a TextView child.
	 */
	public ViewHolder setText(int viewId,String text){
		TextView textView = findView(viewId);
		textView.setText(text);
		return this;
	}
}
