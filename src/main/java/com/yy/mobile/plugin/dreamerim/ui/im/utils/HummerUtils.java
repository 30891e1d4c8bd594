/*
 * Provides sizing helpers: scaling an image's dimensions to fit within a pixel limit, and reading
 * the default display's size from the window service.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.syroren.im.model.chat.contents.Image;

public final class HummerUtils {

    // 按比例缩放到 limit，长宽比超过 3 时短边取 limit / 3
    public static int[] computeScaledSize(Image image, int limit) {
        int imageWidth = image.width;
        int imageHeight = image.height;
        if (imageWidth == imageHeight) {
            return new int[]{ limit, limit };
        } else if (imageWidth > imageHeight) {
            // The ratio uses integer division. A 7x2 image gives 3, which is not over 3, so the
            // height becomes 2*limit/7. An 8x2 image gives 4, so the short side is clamped to
            // limit/3. A zero short side also clamps, which avoids dividing by zero.
            if (imageHeight == 0 || (imageWidth / imageHeight) > 3) {
                return new int[]{ limit, (int) (limit / 3.0) };
            }
            return new int[]{ limit, imageHeight * limit / imageWidth };
        } else {
            if (imageWidth == 0 || (imageHeight / imageWidth) > 3) {
                return new int[]{ (int) (limit / 3.0), limit };
            }
            return new int[]{ imageWidth * limit / imageHeight, limit };
        }
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        Point size = new Point();
        // If there is no window manager or display, the returned Point stays at 0,0.
        if (display != null) display.getSize(size);
        return size;
    }

}
