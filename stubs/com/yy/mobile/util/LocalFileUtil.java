// Stand-in for the host's local file helper.
package com.yy.mobile.util;

public class LocalFileUtil {

    public static boolean deleteFile(String path) {
        return FileUtils.deleteFile(path);
    }
}
