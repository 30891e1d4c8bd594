// Stand-in for the host's storage paths: the app's cache folder.
package com.yy.common.util;

import com.yy.mobile.config.BasicConfig;

import java.io.File;

public class AppStorage {

    private static final AppStorage INSTANCE = new AppStorage();

    public static AppStorage getInstance() {
        return INSTANCE;
    }

    public File getCacheDir() {
        return BasicConfig.getInstance().getAppContext().getCacheDir();
    }
}
