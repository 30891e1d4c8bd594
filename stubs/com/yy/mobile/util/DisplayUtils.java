// Stand-in for the host's display metrics helper.
package com.yy.mobile.util;

import android.content.Context;

import com.yy.mobile.ui.utils.DimensUtils;

public class DisplayUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float dipToPx(int dip, Context context) {
        return DimensUtils.dpToPx(context, dip);
    }
}
