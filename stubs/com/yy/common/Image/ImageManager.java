// Stand-in for the host image loader: placeholder first, then the URL's (or file's) bitmap loaded off the main thread.
package com.yy.common.Image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.yy.mobile.util.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageManager {

    private static final String TAG = "ImageManager";
    private static final ImageManager INSTANCE = new ImageManager();

    private final ExecutorService loader = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "image-loader");
        t.setDaemon(true);
        return t;
    });
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);
    // main thread only: the image each view should show now
    private final Map<ImageView, String> wanted = new WeakHashMap<>();

    public static ImageManager getInstance() {
        return INSTANCE;
    }

    public void loadImage(String url, ImageView view, ImageConfig config, int placeholderRes) {
        loadImage(url, view, config, placeholderRes, false);
    }

    /** circle: show the image cropped to a circle. */
    public void loadImage(final String url, final ImageView view, ImageConfig config, int placeholderRes,
                          final boolean circle) {
        if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        }
        wanted.put(view, url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final ImageConfig size = config != null ? config : ImageConfig.defaultConfig();
        final String key = url + "#" + size.width + "x" + size.height;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            show(view, cached, circle);
            return;
        }
        loader.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode(read(url), size);
            } catch (IOException e) {
                Logger.error(TAG, "load " + url + " failed: " + e);
            }
            final Bitmap loaded = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loaded == null) {
                    return;
                }
                cache.put(key, loaded);
                if (url.equals(wanted.get(view))) {
                    show(view, loaded, circle);
                }
            });
        });
    }

    private static void show(ImageView view, Bitmap bitmap, boolean circle) {
        if (circle) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
            drawable.setCircular(true);
            view.setImageDrawable(drawable);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    private static byte[] read(String url) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(new File(url.startsWith("file://") ? url.substring(7) : url));
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Bitmap decode(byte[] data, ImageConfig size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (size.width > 0 && size.height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= size.width && options.outHeight / (sample * 2) >= size.height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
