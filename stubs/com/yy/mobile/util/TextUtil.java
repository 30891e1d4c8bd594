// Stand-in for the host's text helpers.
package com.yy.mobile.util;

public class TextUtil {

    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }
}
