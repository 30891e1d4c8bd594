// Stand-in for the host's view helpers: a repeated click on the same key within 500 ms counts as fast.
package com.yy.peiwan.util;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ViewUtils {

    private static final long FAST_CLICK_MS = 500;
    private static final Map<Long, Long> lastClicks = new ConcurrentHashMap<>();

    public static boolean isFastClick(long key) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastClicks.get(key);
        if (last != null && now - last < FAST_CLICK_MS) {
            return true;
        }
        lastClicks.put(key, now);
        return false;
    }
}
