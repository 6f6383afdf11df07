// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics), which is not available
// here: both calls write to android.util.Log instead of a crash service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
