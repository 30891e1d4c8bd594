// Stand-in for the host's file helper.
package com.yy.mobile.util;

import java.io.File;

public class FileUtils {

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
