/*
 * Prefixes each line with its tag in brackets and sends it, with its priority, to the current
 * Logger. When none is set, the line goes to android.util.Log under the tag HMR. Trace objects are
 * turned into text with String.valueOf.
 */
package com.syroren.im._internals.log;

import com.syroren.im.Error;
import com.syroren.im._internals.log.trace.Trace;

/**
 * SDK log. Lines go to the logger the app sets, or to android.util.Log until it sets one.
 * Priorities are android.util.Log's (3 debug, 4 info, 5 warn, 6 error).
 */
public final class Log {

    public interface Logger {
        void log(int priority, String message);
    }

    /**
     * Volatile so that a logger set on one thread is seen by logging threads. Setting null returns
     * output to android.util.Log.
     */
    private static volatile Logger logger;

    private Log() {
    }

    public static void setLogger(Logger logger) {
        Log.logger = logger;
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }

    public static void i(String tag, Trace trace) {
        log(android.util.Log.INFO, tag, String.valueOf(trace));
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg);
    }

    public static void w(String tag, Trace trace) {
        log(android.util.Log.WARN, tag, String.valueOf(trace));
    }

    public static void e(String tag, Trace trace) {
        log(android.util.Log.ERROR, tag, String.valueOf(trace));
    }

    public static void e(String tag, Error error, Trace trace) {
        // The error is appended after the trace, separated by a bar.
        log(android.util.Log.ERROR, tag, trace + " | " + error);
    }

    private static void log(int priority, String tag, String msg) {
        String line = "[" + tag + "] " + msg;
        // Read once into a local, so a concurrent setLogger between the null check and the call
        // cannot lead to calling null.
        Logger current = logger;
        if (current != null) {
            current.log(priority, line);
        } else {
            android.util.Log.println(priority, "HMR", line);
        }
    }
}
