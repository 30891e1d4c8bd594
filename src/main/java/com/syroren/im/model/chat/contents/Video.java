/*
 * Describes a video and registers its JSON codec under type 3, with the keys url, coverUrl and
 * duration. It has no factory that reads a local file, so callers set the public fields directly.
 */
package com.syroren.im.model.chat.contents;

import com.syroren.im.model.chat.Content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video, type 3: url, cover image url and duration in ms.
 */
public class Video extends Content {

    public String url;
    public String coverUrl;
    public int duration;

    public static void registerCodecs() {
        registerCodec(new JsonCodec() {
            @Override
            public Class<? extends Content> contentClass() {
                return Video.class;
            }

            @Override
            public int type() {
                return 3;
            }

            @Override
            JSONObject toJson(Content content) throws JSONException {
                Video video = (Video) content;
                // Null urls are left out of the JSON and read back as null. A missing duration
                // reads as 0, the same as a zero-length video.
                return new JSONObject().put("url", video.url).put("coverUrl", video.coverUrl)
                        .put("duration", video.duration);
            }

            @Override
            Content fromJson(JSONObject json) {
                Video video = new Video();
                video.url = json.optString("url", null);
                video.coverUrl = json.optString("coverUrl", null);
                video.duration = json.optInt("duration");
                return video;
            }
        });
    }

    @Override
    public String toString() {
        return "Video{" + url + ", " + duration + "ms}";
    }
}
