// Stand-in for the host's bitmap decoder (bytes, resource or file).
package com.yy.mobile.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yy.mobile.image.ImageDecodeOptions;

public class BitmapDecoder {

    public static Bitmap decodeBytes(byte[] data, ImageDecodeOptions options) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options.toOptions());
    }

    public static Bitmap decodeResource(Context context, int resId, ImageDecodeOptions options) {
        return BitmapFactory.decodeResource(context.getResources(), resId, options.toOptions());
    }

    public static Bitmap decodeFile(String path, ImageDecodeOptions options) {
        return path == null ? null : BitmapFactory.decodeFile(path, options.toOptions());
    }
}
