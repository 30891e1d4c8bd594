/*
 * Captures a view's drawing cache as a bitmap, writes it as PNG into the StorageUtils image
 * directory, and returns the file path. saveBitmap also serves callers that pass their own bitmap
 * and path.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.yy.common.util.StorageUtils;
import com.yy.mobile.util.log.Logger;

import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUtils {
    public static String captureScreen(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap drawingCache = v.getDrawingCache();
        // The file name is the current millisecond time plus a fixed suffix, so two captures in
        // the same millisecond share a path.
        String path = StorageUtils.getInstance().getImageDir() + "/" + System.currentTimeMillis() + "_report_screen.png";
        saveBitmap(drawingCache, path);
        // The path is returned whether or not the write succeeded.
        return path;
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        if (!StorageUtils.getInstance().getImageDir().exists()) {
            StorageUtils.getInstance().getImageDir().mkdirs();
        }
        FileOutputStream fos = null;
        try {
            // Opening the stream creates or truncates the file even when bitmap is null, which
            // leaves an empty file.
            fos = new FileOutputStream(path);
            if (fos != null) {
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }
            }
        } catch (IOException e) {
            // IO errors are logged and swallowed, and the finally block still closes the stream.
            Logger.logMessage("PhotoUtils", "saveBitmap IOException");
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                Logger.logMessage("PhotoUtils", "saveBitmap IOException");
            }
        }
    }
}
