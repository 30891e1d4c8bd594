// Stand-in for the host's navigation helper: starts the activity and records the intent.
package com.yy.mobile.baseapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.yy.mobile.config.BasicConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NavigationUtils {

    /** Every intent started, in order. */
    public static final List<Intent> startedIntents = new CopyOnWriteArrayList<>();

    public static void startActivity(Activity activity, Intent intent) {
        startedIntents.add(intent);
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            Context context = BasicConfig.getInstance().getAppContext();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
