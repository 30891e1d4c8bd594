// Stand-in for the host http library's GET request that answers with the body's bytes.
package com.yy.mobile.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BytesRequest extends Request {

    public static class BytesResponse {
        public final byte[] data;

        BytesResponse(byte[] data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return "BytesResponse{" + data.length + " bytes}";
        }
    }

    private final ResponseListener responseListener;
    private final ErrorListener errorListener;
    private final ProgressListener progressListener;

    public BytesRequest(RequestQueue queue, String url, ResponseListener responseListener,
                        ErrorListener errorListener, ProgressListener progressListener) {
        super(queue, url);
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.progressListener = progressListener;
    }

    @Override
    void perform() {
        IOException failure = null;
        float timeout = retryPolicy.timeoutMs;
        for (int attempt = 0; attempt <= retryPolicy.maxRetries; attempt++) {
            try {
                final BytesResponse response = new BytesResponse(fetch((int) timeout));
                queue.deliver(() -> responseListener.onResponse(response));
                return;
            } catch (IOException e) {
                failure = e;
                timeout += timeout * retryPolicy.backoffMultiplier;
            }
        }
        final RequestError error = new RequestError("GET " + url + " failed", failure);
        queue.deliver(() -> errorListener.onErrorResponse(error));
    }

    private byte[] fetch(int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            final long total = connection.getContentLengthLong();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    final long done = out.size();
                    if (progressListener != null && total > 0) {
                        queue.deliver(() -> progressListener.onProgress(new ProgressInfo(done, total)));
                    }
                }
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
