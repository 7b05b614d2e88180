package com.tormerix.log;

import android.util.Log;

/**
 * The SDK's logger. i/e always log; si/se log only once openLog() has been called.
 * The tag is the simple name of the class that logs.
 */
public class LogUtil {
    /** Category put in front of the printer's messages. */
    public static final String LOG_PRINT = "[PRINT]";

    private static volatile boolean opened = false;

    public static void openLog() {
        opened = true;
    }

    public static void i(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void e(Class<?> cls, String msg) {
        Log.e(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void si(Class<?> cls, String msg) {
        if (opened) {
            i(cls, msg);
        }
    }

    public static void si(Class<?> cls, String module, String msg) {
        si(cls, module + " " + msg);
    }

    public static void se(Class<?> cls, String msg) {
        if (opened) {
            e(cls, msg);
        }
    }
}
