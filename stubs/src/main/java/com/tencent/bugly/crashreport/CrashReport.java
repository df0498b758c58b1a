/*
 * Stand-in for Tencent Bugly's crash reporter (com.tencent.bugly:crashreport). The real library
 * uploads to Tencent's servers, which cannot be reached from here, so this plain stand-in reports
 * nothing: it only writes what it is handed to the Android log.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    /**
     * Unlike Bugly, this installs no handler for uncaught crashes.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i(TAG, "crash reporting is not uploaded here (app id " + appId + ")");
    }

    public static void postCatchedException(Throwable throwable) {
        Log.w(TAG, "caught exception", throwable);
    }
}
