// Stand-in for the host's app log: writes through the host Logger.
package com.yy.mobile.util.log;

public class AppLog {

    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger.error(tag, msg);
    }
}
