// Stand-in for the host's logger: writes to android.util.Log.
package com.yy.mobile.util.log;

import android.util.Log;

public class Logger {

    private static final int level = Log.VERBOSE;

    public static boolean isLogLevelAboveDebug() {
        return level > Log.DEBUG;
    }

    public static boolean isLogLevelAboveVerbose() {
        return level > Log.VERBOSE;
    }

    public static void verbose(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String format, Object... args) {
        info(tag, String.format(format, args));
    }

    public static void infoFormat(String tag, String format, Object... args) {
        info(tag, String.format(format, args));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(Class<?> owner, String msg) {
        error(owner.getSimpleName(), msg);
    }

    public static void logMessage(String tag, String msg) {
        info(tag, msg);
    }

    public static void logError(Object owner, Throwable t) {
        Log.e(owner == null ? "Logger" : owner.getClass().getSimpleName(), String.valueOf(t), t);
    }
}
