/*
 * Asks for camera, microphone and storage in one request and reports to the callback of the latest
 * call. requestPermissions stores the callback, then either reports onGranted at once or starts
 * the system request. The activity must pass the system's answer on to onRequestPermissionsResult,
 * which reports to the stored callback. There is one shared callback field, so a second request
 * made before the first is answered takes over the reply.
 */
package com.talravio.school.activity.IM.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the IM needs (camera and microphone for chat pictures and voice,
 * storage for their files) and reports the outcome to the callback of the last request.
 */
public class ImPermissionHelper {

	private static final String[] PERMISSIONS = {
			Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static final int REQUEST_CODE = 100;
	private static ImPermissionHelper instance;
	private ImCallback callback;

	public static synchronized ImPermissionHelper getInstance() {
		if (instance == null) instance = new ImPermissionHelper();
		return instance;
	}

	/** Asks for the permissions not yet granted; with all granted, reports onGranted at once. */
	public void requestPermissions(Activity activity, ImCallback callback) {
		// Stored before any check, so an answer that arrives later reaches this caller.
		this.callback = callback;
		List<String> missing = new ArrayList<String>();
		// Below API 23 permissions are granted at install, so nothing counts as missing and
		// onGranted is reported at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : PERMISSIONS) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			callback.onGranted();
		} else {
			activity.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
		}
	}

	/** Reports each denied permission, or onGranted when none was denied. */
	public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
		// With no request made yet there is no callback, so the answer is ignored.
		if (callback == null) return;
		boolean granted = true;
		// Bounded by both arrays. Example: CAMERA denied and RECORD_AUDIO granted give one
		// onDenied for CAMERA and no onGranted.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				callback.onDenied(permissions[i]);
			}
		}
		if (granted) callback.onGranted();
	}
}
