package com.yy.yylogger.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {

    /**
     * Local time of the line, e.g. "2024-05-01 13:45:07.123".
     */
    public static String getTimePrefix() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
