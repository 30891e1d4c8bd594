// Stand-in for the host's IM core: the logged-in user's blacklist and reports (server side kept here: seam).
package com.yy.core.im;

import com.yy.core.auth.IAuthCore;
import com.yy.core.im.eventargs.OnBlackUserEventArgs;
import com.yy.core.room.protocol.BaseEntity;
import com.yy.mobile.RxBus;
import com.yy.peiwan.events.OnReportPersonOrImEventArgs;
import com.yymobile.core.CoreManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;

public class ImCoreImpl implements IImCore {

    /** One report as the server received it. */
    public static class Report {
        public final long reporterUid;
        public final long uid;
        public final String response;
        public final int type;

        Report(long reporterUid, long uid, String response, int type) {
            this.reporterUid = reporterUid;
            this.uid = uid;
            this.response = response;
            this.type = type;
        }
    }

    // server side (seam): owner uid -> blocked uids, and the reports received
    private final Map<Long, Set<Long>> blacklists = new ConcurrentHashMap<>();
    public final List<Report> reports = new CopyOnWriteArrayList<>();

    @Override
    public void reportIm(long uid, String response, int type) {
        reports.add(new Report(myUid(), uid, response, type));
        RxBus.getDefault().post(new OnReportPersonOrImEventArgs(new BaseEntity(0)));
    }

    @Override
    public Observable<Boolean> queryBlackStatus(final long uid) {
        return Observable.fromCallable(() -> blacklistOf(myUid()).contains(uid));
    }

    @Override
    public Observable<BaseEntity> removeFromBlacklist(final long uid) {
        return Observable.fromCallable(() -> {
            blacklistOf(myUid()).remove(uid);
            return new BaseEntity(0);
        });
    }

    @Override
    public Observable<BaseEntity> addToBlacklist(final long uid) {
        return Observable.fromCallable(() -> {
            blacklistOf(myUid()).add(uid);
            RxBus.getDefault().post(new OnBlackUserEventArgs(uid));
            return new BaseEntity(0);
        });
    }

    private Set<Long> blacklistOf(long owner) {
        return blacklists.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet());
    }

    private static long myUid() {
        return CoreManager.getCore(IAuthCore.class).getUserId();
    }
}
