// Stand-in for the host's short log helper: writes through the host Logger.
package com.yy.mobile.util.log;

public class L {

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void error(String tag, String msg) {
        Logger.error(tag, msg);
    }
}
