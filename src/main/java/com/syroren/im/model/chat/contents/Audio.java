/*
 * Describes a voice clip and registers the JSON codec that stores it under type 2. create builds a
 * clip from a local file and reads its length from the file's metadata. The codec copies url and
 * duration to and from JSON, and JsonCodec derives the byte and database forms from that.
 */
package com.syroren.im.model.chat.contents;

import android.media.MediaMetadataRetriever;

import com.syroren.im.model.chat.Content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voice clip, type 2: url (a local path while it is being sent) and duration in ms.
 */
public class Audio extends Content {

    public String url;
    public int duration;

    /**
     * A clip of a local file; its duration is read from the file, 0 when it cannot be.
     */
    public static Audio create(String path) {
        Audio audio = new Audio();
        audio.url = path;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Any runtime failure leaves duration at 0. Two examples are a path the retriever cannot
        // open and a duration text that Integer.parseInt rejects.
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            audio.duration = ms == null ? 0 : Integer.parseInt(ms);
        } catch (RuntimeException e) {
            audio.duration = 0;
        } finally {
            // The retriever is released on every path. A failure while releasing is swallowed, so
            // create still returns the clip.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return audio;
    }

    public static void registerCodecs() {
        registerCodec(new JsonCodec() {
            @Override
            public Class<? extends Content> contentClass() {
                return Audio.class;
            }

            @Override
            public int type() {
                return 2;
            }

            @Override
            JSONObject toJson(Content content) throws JSONException {
                Audio audio = (Audio) content;
                return new JSONObject().put("url", audio.url).put("duration", audio.duration);
            }

            @Override
            Content fromJson(JSONObject json) {
                Audio audio = new Audio();
                // A missing url reads back as null, and a missing duration reads back as 0.
                audio.url = json.optString("url", null);
                audio.duration = json.optInt("duration");
                return audio;
            }
        });
    }

    @Override
    public String toString() {
        return "Audio{" + url + ", " + duration + "ms}";
    }
}
