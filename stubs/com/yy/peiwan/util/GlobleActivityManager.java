// Stand-in for the host's tracker of the foreground activity (set by the host base activities on resume).
package com.yy.peiwan.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class GlobleActivityManager {

    public static final GlobleActivityManager INSTANCE = new GlobleActivityManager();

    private volatile WeakReference<Activity> current = new WeakReference<>(null);

    public Activity getCurrentActivity() {
        return current.get();
    }

    public void setCurrentActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }
}
