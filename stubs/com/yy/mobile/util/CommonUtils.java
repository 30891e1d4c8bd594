// Stand-in for the host's common helpers.
package com.yy.mobile.util;

import java.util.Collection;

public class CommonUtils {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
