/*
 * Base screen whose empty hooks subclasses override, plus the reflective binder injectViews, which
 * OFragment reuses. Binding runs right after initLayout, so the content view must be set there;
 * otherwise every annotated field gets null. onDestroy mirrors onCreate: it unregisters broadcasts
 * and removes the screen from OActivityStack before the platform teardown.
 */
package com.talravio.school.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.talravio.school.core.ui.OActivityStack;
import com.talravio.school.core.ui.ViewInject;

import java.lang.reflect.Field;

/**
 * Screen template: onCreate sets the context fields, registers the screen in OActivityStack, then
 * calls initLayout, binds the @ViewInject fields, and calls initData, initWidget and
 * registerBroadcast in that order. Clicks on the screen's listened views go to widgetClick.
 */
public abstract class OActivity extends FragmentActivity implements View.OnClickListener {

	protected Activity context;
	protected Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields are the screen itself, and every hook can use them.
		context = this;
		activity = this;
		OActivityStack.create().addActivity(this);
		initLayout();
		// With the decor view as root, ids anywhere in the window bind, including those outside
		// the content view.
		injectViews(this, getWindow().getDecorView(), this);
		initData();
		initWidget();
		registerBroadcast();
	}

	@Override
	protected void onDestroy() {
		unRegisterBroadcast();
		OActivityStack.create().removeActivity(this);
		super.onDestroy();
	}

	/** Sets the content view. */
	public void initLayout() {
	}

	public void initData() {
	}

	public void initWidget() {
	}

	public void widgetClick(View v) {
	}

	public void registerBroadcast() {
	}

	public void unRegisterBroadcast() {
	}

	@Override
	public void onClick(View v) {
		// Views bound with click = true route here, so one widgetClick switch handles all of them.
		widgetClick(v);
	}

	public void openActivity(Context from, Class<?> cls) {
		from.startActivity(new Intent(from, cls));
	}

	/**
	 * Sets each @ViewInject field of target's class and its superclasses to the view with that id
	 * under root, and makes listener the click listener of those marked click.
	 */
	public static void injectViews(Object target, View root, View.OnClickListener listener) {
		// Walking up to Object binds the fields a base screen declares as well as the subclass's
		// own.
		for (Class<?> cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) continue;
				// An id that is missing under root gives null: the field is cleared and no
				// listener is set.
				View view = root.findViewById(inject.id());
				try {
					field.setAccessible(true);
					field.set(target, view);
				} catch (IllegalAccessException e) {
					// Rethrown unchecked, so onCreate and onCreateView need no handler.
					throw new IllegalStateException(e);
				}
				if (inject.click() && view != null) view.setOnClickListener(listener);
			}
		}
	}
}
