// Stand-in for the host's log helper: writes through the host Logger.
package com.yy.mobile.util.log;

public class LogUtil {

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void infoFormat(String tag, String format, Object... args) {
        Logger.infoFormat(tag, format, args);
    }

    public static void error(String tag, String msg) {
        Logger.error(tag, msg);
    }
}
