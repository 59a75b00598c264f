package com.cyririo.android.util;

/**
 * The app's logging front for android.util.Log. A message is passed on only when its priority
 * (android.util.Log.VERBOSE 2 ... ASSERT 7) is at least the level set with setLoggingLevel;
 * CyriRioApplication sets BuildConfig.LOG_LEVEL's 7, so a release build writes only wtf.
 */
public class Log {

    private static int loggingLevel = android.util.Log.VERBOSE;

    public static void setLoggingLevel(int level) {
        loggingLevel = level;
    }

    public static void d(String tag, String msg) {
        if (loggingLevel <= android.util.Log.DEBUG) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (loggingLevel <= android.util.Log.INFO) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (loggingLevel <= android.util.Log.WARN) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (loggingLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (loggingLevel <= android.util.Log.ERROR) android.util.Log.e(tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        if (loggingLevel <= android.util.Log.ASSERT) android.util.Log.wtf(tag, msg);
    }
}
