// Stands in for SVGAPlayer's SVGAParser: reads an .svga asset (a placeholder: optionally a colour such as #FF8800) into an entity.
package com.opensource.svgaplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public class SVGAParser {
    private static final int DEFAULT_COLOR = 0xFFFF6E8C;
    private final Context context;

    public SVGAParser(Context context) {
        this.context = context;
    }

    /** Decodes the asset now and reports on the main thread afterwards, as a parse finishing later would. */
    public void parse(String assetName, final ParseCompletion callback) {
        SVGAVideoEntity entity = null;
        try (InputStream in = context.getAssets().open(assetName)) {
            // Every entity gets 20 frames at 20 fps and a colour read from the asset's text,
            // unlike SVGAPlayer, which takes frames, fps and shapes from the decoded file.
            entity = new SVGAVideoEntity(colorOf(new String(in.readAllBytes(), "UTF-8").trim()), 20, 20);
        } catch (IOException e) {
            entity = null;
        }
        final SVGAVideoEntity result = entity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    callback.onComplete(result);
                } else {
                    callback.onError();
                }
            }
        });
    }

    private static int colorOf(String text) {
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return DEFAULT_COLOR;
        }
    }

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }
}
