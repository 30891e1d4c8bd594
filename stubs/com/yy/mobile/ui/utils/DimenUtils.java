// Stand-in for the host's dp conversion helper (another copy in the host).
package com.yy.mobile.ui.utils;

import android.content.Context;

public class DimenUtils {

    public static int dip2px(Context context, int dip) {
        return DensityUtils.dip2px(context, dip);
    }
}
