// Stand-in for the host's file-upload core: stores the file under a new name (storage server kept here: seam).
package com.yy.core.report;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

public class UploadBs2CoreImpl implements IUploadBs2Core {

    // server side (seam): stored name -> bytes
    public final Map<String, byte[]> storedFiles = new ConcurrentHashMap<>();

    @Override
    public Observable<Bs2Response> uploadToBs2(final String path, final int type) {
        return Observable.fromCallable(() -> {
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                return new Bs2Response(1, null);
            }
            String name = type + "/" + UUID.randomUUID() + "_" + file.getName();
            storedFiles.put(name, Files.readAllBytes(file.toPath()));
            return new Bs2Response(0, name);
        });
    }
}
