// Stand-in for the host's IM core interface (blacklist and report calls to the IM server).
package com.yy.core.im;

import com.yy.core.room.protocol.BaseEntity;

import io.reactivex.Observable;

public interface IImCore {

    /** Reports uid with the uploaded evidence (an IUploadBs2Core answer); the answer comes as OnReportPersonOrImEventArgs on RxBus. */
    void reportIm(long uid, String response, int type);

    Observable<Boolean> queryBlackStatus(long uid);

    Observable<BaseEntity> removeFromBlacklist(long uid);

    Observable<BaseEntity> addToBlacklist(long uid);
}
