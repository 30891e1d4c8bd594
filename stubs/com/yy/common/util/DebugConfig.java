// Stand-in for the host's debug switch: the application's debuggable flag.
package com.yy.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.yy.mobile.config.BasicConfig;

public class DebugConfig {

    private static final DebugConfig INSTANCE = new DebugConfig();

    public static DebugConfig getInstance() {
        return INSTANCE;
    }

    public boolean isDebuggable() {
        Context context = BasicConfig.getInstance().getAppContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
