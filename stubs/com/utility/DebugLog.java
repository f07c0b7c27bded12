// Stand-in for com.utility.DebugLog, an outside logging helper that no registry serves.
// It writes to android.util.Log under one tag.
package com.utility;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void logd(String message) {
        Log.d(TAG, message);
    }

    public static void loge(String message) {
        Log.e(TAG, message);
    }

    public static void loge(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }
}
