// Stand-in for the host's string helpers.
package com.yy.mobile.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
