// Stand-in for the host's user profile core interface.
package com.yy.core.profile;

import com.yy.core.user.bean.ZyUserInfo;

import io.reactivex.Observable;

public interface IProfileCore {

    ZyUserInfo getUserInfo(long uid);

    ZyUserInfo getCachedUserInfo(long uid);

    ZyUserInfo getCacheUserInfo(long uid);

    ZyUserInfo getMyUserInfo();

    /** Asks the profile server for uid's profile; the answer also fills the cache. */
    Observable<ZyUserInfo> requestUserInfo(long uid);
}
