/*
 * Catches exceptions that no other handler took and logs them. It then writes a timestamped report
 * with app, OS and device details to a log file, closes the app's activities and ends the process.
 * Creating the single instance is what registers it as the default handler, so getInstance must be
 * called early, as BaseApplication.onCreate does.
 */
package com.talravio.school.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talravio.school.core.ui.OActivityStack;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.core.util.StorageUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler instance = null;
    private final Context appContext;

    private CrashHandler(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(this);
        appContext = context;
    }

    /**
     * 保证只有一个CrashHandler实例
     */
    public static synchronized CrashHandler getInstance(Context context) {
        // Only the first call constructs and registers; later calls return that instance and
        // ignore their context.
        if (instance == null) {
            instance = new CrashHandler(context);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            Logger.errorTagged(TAG, ex.toString());
            ex.printStackTrace();
            writeLog(ex);
            OActivityStack.create().AppExit(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs even if logging, writing or closing activities threw, so
            // System.exit(0) ends the process in every case.
            Logger.errorTagged(TAG, ex.toString());
            ex.printStackTrace();
            System.exit(0);
        }
    }

    private void writeLog(Throwable exception) throws PackageManager.NameNotFoundException, IOException {
        File logFile = StorageUtil.createFile("com.talravio.school", "com.talravio.school.log");
        // Example: a file last written 2 s ago gives 2000 > 5000, false, so it is overwritten. One
        // last written 10 s ago, or a new file with lastModified 0, is appended to.
        boolean append = (System.currentTimeMillis() - logFile.lastModified()) > 5000;
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(logFile, append)));
        out.println(StringUtils.format("yyyy-MM-dd HH:mm:ss"));
        writeDeviceInfo(out);
        out.println();
        exception.printStackTrace(out);
        out.println();
        out.close();
    }

    private void writeDeviceInfo(PrintWriter out) throws PackageManager.NameNotFoundException {
        // If the app's own package is not found, NameNotFoundException goes up through writeLog
        // into uncaughtException's catch.
        PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        out.print("App Version: ");
        out.print(pi.versionName);
        out.print('_');
        out.println(pi.versionCode);
        out.println();

        out.print("OS Version: ");
        out.print(Build.VERSION.RELEASE);
        out.print("_");
        out.println(Build.VERSION.SDK_INT);
        out.println();

        out.print("Vendor: ");
        out.println(Build.MANUFACTURER);
        out.println();

        out.print("Model: ");
        out.println(Build.MODEL);
        out.println();

        out.print("CPU ABI: ");
        out.println(Build.CPU_ABI);
        out.println();
    }
}
