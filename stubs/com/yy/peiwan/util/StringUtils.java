// Stand-in for the host's string helpers (peiwan module).
package com.yy.peiwan.util;

public class StringUtils {

    /** text cut to at most maxLength characters, "..." marking a cut. */
    public static String limitLength(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        return text.length() > maxLength ? text.substring(0, maxLength) + "..." : text;
    }
}
