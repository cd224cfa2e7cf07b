/*
 * Chooses a storage root, external storage when mounted and the data directory otherwise, and
 * builds directories and files beneath it.
 */
package com.talravio.school.core.util;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * sd卡管理的工具类
 */
@SuppressLint("NewApi")
public final class StorageUtil {

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static File createFile(String dirName, String fileName) {
		File file = new File(getDirectoryPath(dirName) + File.separator + fileName);
		try {
			// createNewFile returns false without error when the file already exists; either way
			// the same File object is returned, even after an IOException.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static String getDirectoryPath(String directory) {
		return getDirectory(directory).getAbsolutePath();
	}

	public static File getDirectory(String directory) {
		File file = new File(getStorageRoot() + File.separator + directory + File.separator);
		// The mkdirs result is ignored, so the returned directory may not exist.
		file.mkdirs();
		return file;
	}

	public static String getStorageRoot() {
		String root = null;
		if (isExternalStorageMounted()) {
			// Logged at error level on every root lookup, which each getDirectory call triggers.
			Logger.error("有sd卡");
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			Logger.error("无sd卡");
			root = Environment.getDataDirectory().getAbsolutePath();
		}
		return root;
	}
}
