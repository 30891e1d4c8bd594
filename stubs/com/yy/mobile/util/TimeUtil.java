// Stand-in for the host's time formatting: patterns spelled with year/mon/day/hour/min/sec, 2-digit fields.
package com.yy.mobile.util;

import java.util.Calendar;

public class TimeUtil {

    /** e.g. formatTime(t, "mon月day日 hour:min") gives "03月05日 09:07". */
    public static String formatTime(long time, String pattern) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return pattern.replace("year", String.valueOf(c.get(Calendar.YEAR)))
                .replace("mon", two(c.get(Calendar.MONTH) + 1))
                .replace("day", two(c.get(Calendar.DAY_OF_MONTH)))
                .replace("hour", two(c.get(Calendar.HOUR_OF_DAY)))
                .replace("min", two(c.get(Calendar.MINUTE)))
                .replace("sec", two(c.get(Calendar.SECOND)));
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static String two(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
