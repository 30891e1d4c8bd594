// Stand-in for the host's start-up timing monitor: logs how long each marked step took.
package com.yy.mobile.rapidboot;

import android.os.SystemClock;

import com.yy.mobile.util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StartupMonitor {

    public static final StartupMonitor instance = new StartupMonitor();

    private final Map<String, Long> starts = new ConcurrentHashMap<>();

    public void markStart(String step) {
        starts.put(step, SystemClock.elapsedRealtime());
    }

    public void markEnd(String step) {
        Long start = starts.remove(step);
        if (start != null) {
            Logger.info("StartupMonitor", step + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
