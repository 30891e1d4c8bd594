// Stand-in for the host rich-text helper that owns the http queue for media downloads.
package com.yy.mobile.richtext.media;

import com.yy.mobile.http.RequestQueue;

public class MediaRequestHelper {

    private static final MediaRequestHelper INSTANCE = new MediaRequestHelper();

    private final RequestQueue queue = new RequestQueue();

    public static MediaRequestHelper getInstance() {
        return INSTANCE;
    }

    public RequestQueue getRequestQueue() {
        return queue;
    }
}
