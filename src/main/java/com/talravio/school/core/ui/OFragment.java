/*
 * Fragment counterpart of OActivity: it reuses OActivity.injectViews, with the inflated view as
 * root and itself as click listener. Its broadcast hooks follow the view's lifetime, so they run
 * again each time the view is recreated, for example when the fragment returns from the back
 * stack.
 */
package com.talravio.school.core.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talravio.school.core.manager.OActivity;

/**
 * Fragment template: onCreateView inflates through inflaterView, binds the @ViewInject fields,
 * then calls initData, initWidget and registerBroadcast; onDestroyView calls unRegisterBroadcast.
 */
public abstract class OFragment extends Fragment implements View.OnClickListener {

	protected Context mContext;
	protected Activity mActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = getActivity();
		// Both fields hold the host activity, and they are set before onCreateView runs.
		mContext = mActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflaterView(inflater, container, savedInstanceState);
		// Only ids inside the fragment's own view bind; a null view from inflaterView fails at the
		// first annotated field.
		OActivity.injectViews(this, view, this);
		initData();
		initWidget(view);
		registerBroadcast();
		return view;
	}

	@Override
	public void onDestroyView() {
		unRegisterBroadcast();
		super.onDestroyView();
	}

	protected abstract View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle bundle);

	protected void initWidget(View parentView) {
	}

	protected void initData() {
	}

	protected void widgetClick(View v) {
	}

	protected void registerBroadcast() {
	}

	protected void unRegisterBroadcast() {
	}

	@Override
	public void onClick(View v) {
		widgetClick(v);
	}
}
