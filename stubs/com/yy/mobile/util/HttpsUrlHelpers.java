// Stand-in for the host's helper that moves http URLs to https; loopback addresses (plain http only) stay.
package com.yy.mobile.util;

public class HttpsUrlHelpers {

    public static String toHttpsUrl(String url) {
        if (url != null && url.startsWith("http://") && !url.startsWith("http://127.0.0.1")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }
}
