// Stand-in for the host's helper that moves http URLs to https.
package com.yy.mobile.util;

public class HttpsUrlHelpers {

    public static String toHttpsUrl(String url) {
        if (url != null && url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }
}
