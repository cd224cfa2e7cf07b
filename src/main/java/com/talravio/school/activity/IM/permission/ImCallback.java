/*
 * Implemented by callers of ImPermissionHelper.requestPermissions; onDenied may come once per
 * refused permission.
 */
package com.talravio.school.activity.IM.permission;

/**
 * Outcome of the IM's permission request.
 */
public interface ImCallback {
	void onGranted();

	void onDenied(String permission);
}
