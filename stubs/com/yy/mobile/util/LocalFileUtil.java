// Stand-in for the host's local file helper.
package com.yy.mobile.util;

import java.io.File;

public class LocalFileUtil {

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
