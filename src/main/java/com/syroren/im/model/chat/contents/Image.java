/*
 * Describes an image and registers the JSON codec that stores it under type 1. createImage fills
 * the origin url and the size from a local file and leaves thumbUrl null. The codec maps the four
 * fields to JSON keys of the same names, and JsonCodec turns that JSON into the byte and database
 * forms.
 */
package com.syroren.im.model.chat.contents;

import android.graphics.BitmapFactory;

import com.syroren.im.model.chat.Content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image, type 1. While it is being sent, originUrl holds the local file path.
 */
public class Image extends Content {

    public String originUrl;
    public String thumbUrl;
    public int width;
    public int height;

    /**
     * An image of a local file; its size is read from the file's header.
     */
    public static Image createImage(String localPath) {
        Image image = new Image();
        image.originUrl = localPath;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: decodeFile returns no bitmap here but sets outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, options);
        // If the file cannot be decoded, both sizes come back as -1. Math.max turns them into 0,
        // so an unreadable path gives a 0x0 image.
        image.width = Math.max(options.outWidth, 0);
        image.height = Math.max(options.outHeight, 0);
        return image;
    }

    public static void registerCodecs() {
        registerCodec(new JsonCodec() {
            @Override
            public Class<? extends Content> contentClass() {
                return Image.class;
            }

            @Override
            public int type() {
                return 1;
            }

            @Override
            JSONObject toJson(Content content) throws JSONException {
                Image image = (Image) content;
                // put drops a null url from the JSON, and fromJson reads it back as null.
                return new JSONObject()
                        .put("originUrl", image.originUrl)
                        .put("thumbUrl", image.thumbUrl)
                        .put("width", image.width)
                        .put("height", image.height);
            }

            @Override
            Content fromJson(JSONObject json) {
                Image image = new Image();
                image.originUrl = json.optString("originUrl", null);
                image.thumbUrl = json.optString("thumbUrl", null);
                image.width = json.optInt("width");
                image.height = json.optInt("height");
                return image;
            }
        });
    }

    @Override
    public String toString() {
        return "Image{" + originUrl + ", " + width + "x" + height + "}";
    }
}
