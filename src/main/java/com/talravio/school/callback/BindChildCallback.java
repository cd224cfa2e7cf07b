/*
 * Implementers start the binding of a child; no arguments are passed.
 */
package com.talravio.school.callback;

/**
 * Called when a screen finds that the parent has no child bound.
 */
public interface BindChildCallback {
	void onBindChild();
}
