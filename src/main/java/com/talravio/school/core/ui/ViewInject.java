/*
 * Runtime retention lets OActivity.injectViews find the annotation by reflection; an id absent
 * under the root leaves the field null.
 */
package com.talravio.school.core.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the view with the given id when the screen is created; with click = true the
 * screen also becomes the view's click listener, so its widgetClick receives the click.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	int id();

	boolean click() default false;
}
