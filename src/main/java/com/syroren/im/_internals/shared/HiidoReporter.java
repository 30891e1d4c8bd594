/*
 * Logs a function's return code and elapsed time at info level, one call per report.
 */
package com.syroren.im._internals.shared;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;

/**
 * Return-code statistics. No statistics service is reached: the report is logged.
 */
public final class HiidoReporter {

    private HiidoReporter() {
    }

    public static void reportReturnCodeTemporary(String function, long elapsed, int code) {
        // The function name is the trace's method, and elapsed and code follow as fields.
        Log.i("HiidoReporter", Trace.once().method(function).info("elapsed", elapsed).info("code", code));
    }
}
