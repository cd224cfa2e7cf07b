/*
 * Runs when the user confirms; there is no cancel counterpart.
 */
package com.talravio.school.callback;

/**
 * The action a dialog button runs.
 */
public interface ActionCallback {
	void onConfirm();
}
