// Stand-in for the host's common helpers.
package com.yy.mobile.util;

import java.util.Collection;

public class CommonUtils {

    public static boolean isNullOrEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return CollectionUtils.isEmpty(collection);
    }
}
