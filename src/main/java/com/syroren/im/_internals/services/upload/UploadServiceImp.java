/*
 * Upload turns a local Image or Audio path into a POST to serverUrl/upload on a single background
 * queue. The URL string the server answers replaces the local path on the content. An image also
 * gets a thumbnail URL from the uploader. Contents with no local file to send finish at once.
 * Failures of the file check or of the HTTP exchange are reported with error 1003.
 */
package com.syroren.im._internals.services.upload;

import android.support.annotation.NonNull;

import com.syroren.im.Error;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.service.UploadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads the local file of an Image or Audio content to the file server before it is sent, and
 * puts the URLs the server answers on the content.
 */
public final class UploadServiceImp implements ServiceProvider.Service, UploadService {

    /**
     * The file server's address; the host sets it before sending files.
     */
    public static String serverUrl = "https://files.example";

    /**
     * Side in pixels of the thumbnail asked for, so an uploaded image gets "?thumb=500x500".
     */
    private static final int ThumbSize = 500;

    public interface ProgressListener {
        void onProgress(float value);
    }

    /**
     * Runs the uploads one at a time, in the order upload is called, on a daemon thread named
     * "hmr.upload".
     */
    private final DispatchQueue queue = new DispatchQueue("hmr.upload");

    /**
     * Builds thumbnail URLs as plain text; nothing is fetched.
     */
    private final Uploader uploader = new Uploader() {
        @Override
        public String acquireThumbImageUrl(String url, int width, int height) {
            // Only files of the file server have thumbnails: the same URL with ?thumb=WxH.
            if (url == null || !url.startsWith(serverUrl + "/")) {
                return null;
            }
            return url + "?thumb=" + width + "x" + height;
        }
    };

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return null;
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
    }

    @Override
    public Uploader getUploader() {
        return uploader;
    }

    /**
     * Uploads the content's local file, reporting progress 0..1; fails with 1003 when that file is
     * missing. Contents already on a server (http or https) and other contents succeed at once.
     */
    public void upload(final Content content, final ProgressListener listener, final RichCompletion completion) {
        // Only an Image's originUrl or an Audio's url is uploaded. Any other content gives null
        // here.
        String path = content instanceof Image ? ((Image) content).originUrl
                : content instanceof Audio ? ((Audio) content).url : null;
        // A null path or one already on a server needs no upload, so the content is left as it is.
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            CompletionUtils.dispatchSuccess(completion);
            return;
        }
        final File file = new File(path);
        // Checked on the caller's thread, so a missing file fails before anything is queued.
        if (!file.isFile()) {
            CompletionUtils.dispatchFailure(completion, new Error(1003, "Upload failed"));
            return;
        }
        queue.async(new Runnable() {
            @Override
            public void run() {
                String url;
                try {
                    url = post(file, listener);
                } catch (IOException e) {
                    CompletionUtils.dispatchFailure(completion, new Error(1003, "Upload failed", e));
                    return;
                }
                // Only Image or Audio can reach here, since any other content returned early with
                // a null path. The fields are written on the upload thread.
                if (content instanceof Image) {
                    ((Image) content).originUrl = url;
                    ((Image) content).thumbUrl = uploader.acquireThumbImageUrl(url, ThumbSize, ThumbSize);
                } else {
                    ((Audio) content).url = url;
                }
                CompletionUtils.dispatchSuccess(completion);
            }
        });
    }

    /**
     * Sends the file as the raw POST body and returns the whole response body as the URL. Any I/O
     * failure or non-200 status throws IOException.
     */
    private static String post(File file, ProgressListener listener) throws IOException {
        // The file name goes URL-encoded into the name query parameter. For example, "a b.jpg"
        // becomes name=a+b.jpg.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/upload?name="
                + URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The body length is declared up front from the file size, so the body is streamed
            // without chunking.
            connection.setFixedLengthStreamingMode(file.length());
            byte[] buffer = new byte[8192];
            long sent = 0;
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                // The loop ends when read returns -1 at end of file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    // Progress is the fraction of bytes written, reported on the upload thread.
                    // For a 20000-byte file it reports 0.4096, then 0.8192, then 1.0.
                    listener.onProgress((float) sent / file.length());
                }
            }
            // Only 200 counts as success. Any other status, 2xx included, fails the upload.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toString("UTF-8");
        } finally {
            // Disconnects even when reading or the status check threw.
            connection.disconnect();
        }
    }
}
