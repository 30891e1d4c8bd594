/*
 * Gives access to an Uploader, which turns an uploaded image's url and a wanted width and height
 * into a thumbnail url.
 */
package com.syroren.im.service;

public interface UploadService {

    interface Uploader {
        /**
         * Url of a thumbnail of the uploaded image at url, null when none can be given.
         */
        String acquireThumbImageUrl(String url, int width, int height);
    }

    Uploader getUploader();
}
