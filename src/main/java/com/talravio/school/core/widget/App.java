/*
 * Stores the application Context in a static field on creation. On a low-memory signal, it empties
 * the cache directory and requests garbage collection. getCachePath picks a folder on external
 * storage when that is mounted, else a fixed path. deleteFile removes a tree bottom-up, so each
 * directory is already empty when its own delete is attempted.
 */
package com.talravio.school.core.widget;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class App extends Application {

    private static Context appContext;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Deletes everything under the cache path, then the cache folder itself once it is empty.
        App.deleteFile(App.getCachePath(), true);
        System.gc();
    }
    /**
     * 获取缓存目录全路径
     */
    public static String getCachePath() {
        String cacheDir = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            cacheDir = sdCardDir.toString() + File.separator
                    + "com.example.campus/file/Cache/";
        } else {
            cacheDir = "/System/com.example.campus/com.example.campus/file/Cache/";
        }
        return cacheDir;
    }
    /**
     * 删除文件，目录下的内容总是递归删除
     *
     * @param path
     *            文件路径
     * @param deleteDir
     *            是否删除该路径本身（目录仅在为空时删除）
     */
    public static void deleteFile(String path, boolean deleteDir) {
        // A null or empty path returns at once without touching the filesystem.
        if (TextUtils.isEmpty(path))
            return;
        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Children always get deleteDir true, so subfolders are removed too; only the
                // top-level call's flag decides whether the root itself goes.
                deleteFile(files[i].getAbsolutePath(), true);
            }
        }

        if (deleteDir) {
            if (!file.isDirectory()) {
                file.delete();
            } else {
                // A directory is deleted only when it is empty; if any child could not be deleted,
                // the directory stays.
                if (file.listFiles().length == 0) {
                    file.delete();
                }
            }
        }
    }
}
