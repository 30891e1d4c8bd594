// Stand-in for the host's bitmap decode options.
package com.yy.mobile.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageDecodeOptions {

    public Bitmap.Config config = Bitmap.Config.ARGB_8888;

    public static ImageDecodeOptions defaultOptions() {
        return new ImageDecodeOptions();
    }

    public BitmapFactory.Options toOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        return options;
    }
}
