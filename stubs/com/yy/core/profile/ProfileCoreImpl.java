// Stand-in for the host's profile core: profiles from the stand-in backend's users, and a cache of those requested.
package com.yy.core.profile;

import com.yy.core.auth.IAuthCore;
import com.yy.core.user.bean.ZyUserInfo;
import com.yymobile.core.CoreManager;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import backend.Backend;
import backend.Users;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class ProfileCoreImpl implements IProfileCore {

    private final Map<Long, ZyUserInfo> cache = new ConcurrentHashMap<>();

    @Override
    public ZyUserInfo getUserInfo(long uid) {
        Users.User user = Users.get(uid);
        return user == null ? null : new ZyUserInfo(user.uid, user.nick, user.avatar);
    }

    @Override
    public ZyUserInfo getCachedUserInfo(long uid) {
        return cache.get(uid);
    }

    @Override
    public ZyUserInfo getCacheUserInfo(long uid) {
        return getCachedUserInfo(uid);
    }

    @Override
    public ZyUserInfo getMyUserInfo() {
        return getUserInfo(CoreManager.getCore(IAuthCore.class).getUserId());
    }

    @Override
    public Observable<ZyUserInfo> requestUserInfo(final long uid) {
        return Observable.fromCallable(() -> {
            Backend.requireNetwork();
            ZyUserInfo info = getUserInfo(uid);
            if (info == null) {
                throw new NoSuchElementException("no profile for uid " + uid);
            }
            cache.put(uid, info);
            return info;
        }).subscribeOn(Schedulers.io());
    }
}
