// Stand-in for the host's app environment: the application context (the one kept by BasicConfig).
package com.yy.mobile.config;

import android.content.Context;

public class AppEnvironment {

    private static final AppEnvironment INSTANCE = new AppEnvironment();

    public static AppEnvironment getInstance() {
        return INSTANCE;
    }

    public Context getAppContext() {
        return BasicConfig.getInstance().getAppContext();
    }
}
