/*
 * Compile-time logging switches and the log tag shared by the app.
 */
package com.ixleren.cuttherope;

public class DevConfig {
    public static final boolean LOG_HTML = false;
    public static final boolean LOG_PERFORMANCE = false;

    public static final String LOG_TAG = "CutTheRope";

}
