// Stand-in for the host's file-upload core: stores the file on the stand-in backend's file server; the response is its URL.
package com.yy.core.report;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;
import backend.FileServer;
import io.reactivex.Observable;

public class UploadBs2CoreImpl implements IUploadBs2Core {

    @Override
    public Observable<Bs2Response> uploadToBs2(final String path, final int type) {
        return Observable.fromCallable(() -> {
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                return new Bs2Response(1, null);
            }
            Backend.requireNetwork();
            return new Bs2Response(0, FileServer.upload(Files.readAllBytes(file.toPath()), file.getName()));
        });
    }
}
