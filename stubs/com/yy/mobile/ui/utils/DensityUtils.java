// Stand-in for the host's dp conversion helper.
package com.yy.mobile.ui.utils;

import android.content.Context;

public class DensityUtils {

    public static int dip2px(Context context, int dip) {
        return dpToPx(context, dip);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(DimensUtils.dpToPx(context, dp));
    }
}
