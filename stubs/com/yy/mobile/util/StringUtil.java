// Stand-in for the host's string helpers (second copy in the host).
package com.yy.mobile.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String text) {
        return StringUtils.isEmpty(text);
    }
}
