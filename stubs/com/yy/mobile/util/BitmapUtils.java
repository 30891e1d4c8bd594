// Stand-in for the host's bitmap helpers.
package com.yy.mobile.util;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class BitmapUtils {

    public static Bitmap crop(Bitmap bitmap, Rect rect) {
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
