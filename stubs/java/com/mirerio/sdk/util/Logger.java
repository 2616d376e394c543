// Stand-in for the MireRio ad mediation service's logger.
package com.mirerio.sdk.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "MireRio";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void addStatus(String status) {
        Log.d(TAG, status);
    }
}
