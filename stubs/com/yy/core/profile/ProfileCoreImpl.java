// Stand-in for the host's profile core: a cache of profiles fetched from the profile server (kept here: seam).
package com.yy.core.profile;

import com.yy.core.auth.IAuthCore;
import com.yy.core.user.bean.ZyUserInfo;
import com.yymobile.core.CoreManager;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

public class ProfileCoreImpl implements IProfileCore {

    private final Map<Long, ZyUserInfo> cache = new ConcurrentHashMap<>();
    // server side (seam)
    private final Map<Long, ZyUserInfo> profiles = new ConcurrentHashMap<>();

    /** Server side: stores (or replaces) a user's profile. */
    public void putProfile(ZyUserInfo info) {
        profiles.put(info.uid, new ZyUserInfo(info.uid, info.nick, info.avatar));
    }

    @Override
    public ZyUserInfo getUserInfo(long uid) {
        return cache.get(uid);
    }

    @Override
    public ZyUserInfo getCachedUserInfo(long uid) {
        return cache.get(uid);
    }

    @Override
    public ZyUserInfo getCacheUserInfo(long uid) {
        return cache.get(uid);
    }

    @Override
    public ZyUserInfo getMyUserInfo() {
        return cache.get(CoreManager.getCore(IAuthCore.class).getUserId());
    }

    @Override
    public Observable<ZyUserInfo> requestUserInfo(final long uid) {
        return Observable.fromCallable(() -> {
            ZyUserInfo info = queryProfile(uid);
            cache.put(uid, info);
            return info;
        });
    }

    private ZyUserInfo queryProfile(long uid) {
        ZyUserInfo stored = profiles.get(uid);
        if (stored == null) {
            throw new NoSuchElementException("no profile for uid " + uid);
        }
        return new ZyUserInfo(stored.uid, stored.nick, stored.avatar);
    }
}
