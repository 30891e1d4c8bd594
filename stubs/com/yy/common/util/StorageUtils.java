// Stand-in for the host's storage paths: the app's image folder.
package com.yy.common.util;

import com.yy.mobile.config.BasicConfig;

import java.io.File;

public class StorageUtils {

    private static final StorageUtils INSTANCE = new StorageUtils();

    public static StorageUtils getInstance() {
        return INSTANCE;
    }

    public File getImageDir() {
        return new File(BasicConfig.getInstance().getAppContext().getFilesDir(), "images");
    }
}
