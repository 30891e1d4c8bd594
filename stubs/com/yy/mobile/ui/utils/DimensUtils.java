// Stand-in for the host's dp conversion helper (float result).
package com.yy.mobile.ui.utils;

import android.content.Context;

public class DimensUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
