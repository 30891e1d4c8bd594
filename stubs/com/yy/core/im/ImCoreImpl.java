// Stand-in for the host's IM core: the logged-in user's blacklist and reports, kept by the stand-in backend.
package com.yy.core.im;

import com.yy.core.auth.IAuthCore;
import com.yy.core.im.eventargs.OnBlackUserEventArgs;
import com.yy.core.room.protocol.BaseEntity;
import com.yy.mobile.RxBus;
import com.yy.peiwan.events.OnReportPersonOrImEventArgs;
import com.yymobile.core.CoreManager;

import java.io.IOException;

import backend.Backend;
import backend.ImServer;
import backend.Users;
import io.reactivex.Observable;

public class ImCoreImpl implements IImCore {

    @Override
    public void reportIm(long uid, String response, int type) {
        if (!Backend.isNetworkAvailable()) {
            RxBus.getDefault().post(new OnReportPersonOrImEventArgs(new BaseEntity(1)));
            return;
        }
        Users.report(myUid(), uid, response, type);
        RxBus.getDefault().post(new OnReportPersonOrImEventArgs(new BaseEntity(0)));
    }

    @Override
    public Observable<Boolean> queryBlackStatus(final long uid) {
        return Observable.fromCallable(() -> ImServer.isBlocked(serverUid(), uid));
    }

    @Override
    public Observable<BaseEntity> removeFromBlacklist(final long uid) {
        return Observable.fromCallable(() -> new BaseEntity(ImServer.unblock(serverUid(), uid) ? 0 : 1));
    }

    @Override
    public Observable<BaseEntity> addToBlacklist(final long uid) {
        return Observable.fromCallable(() -> {
            if (!ImServer.block(serverUid(), uid)) {
                return new BaseEntity(1);
            }
            RxBus.getDefault().post(new OnBlackUserEventArgs(uid));
            return new BaseEntity(0);
        });
    }

    private static long myUid() {
        return CoreManager.getCore(IAuthCore.class).getUserId();
    }

    /** The logged-in uid for a server call; fails as no-network when the backend's network is off. */
    private static long serverUid() throws IOException {
        Backend.requireNetwork();
        return myUid();
    }
}
