package com.syroren.im._internals.services.upload;

import android.support.annotation.NonNull;

import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.service.UploadService;

/**
 * Service lifecycle; the uploader gives no thumbnail urls until the upload issue completes it.
 */
public final class UploadServiceImp implements ServiceProvider.Service, UploadService {

    private final Uploader uploader = new Uploader() {
        @Override
        public String acquireThumbImageUrl(String url, int width, int height) {
            return null;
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
}
