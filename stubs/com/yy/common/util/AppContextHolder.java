// Stand-in for the host's application context holder (the one kept by BasicConfig).
package com.yy.common.util;

import android.content.Context;

import com.yy.mobile.config.BasicConfig;

public class AppContextHolder {

    private static final AppContextHolder INSTANCE = new AppContextHolder();

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getAppContext() {
        return BasicConfig.getInstance().getAppContext();
    }
}
