// Stand-in for the host's file-upload (bs2 storage) core interface.
package com.yy.core.report;

import io.reactivex.Observable;

public interface IUploadBs2Core {

    Observable<Bs2Response> uploadToBs2(String path, int type);
}
