// Stand-in for the host's in-memory drawable cache (by URL, path or key).
package com.yy.mobile.imageloader;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public class ImageCache {

    private static final LruCache<String, BitmapDrawable> cache = new LruCache<>(64);

    public static BitmapDrawable get(String key) {
        return key == null ? null : cache.get(key);
    }

    public static void put(String key, BitmapDrawable drawable) {
        if (key != null && drawable != null) {
            cache.put(key, drawable);
        }
    }
}
