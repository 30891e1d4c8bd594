// Stand-in for the host's dp conversion helper (another copy in the host).
package com.yy.mobile.ui.utils;

import android.content.Context;

public class DimensionUtil {

    public static int dipToPx(Context context, int dip) {
        return DensityUtils.dip2px(context, dip);
    }
}
