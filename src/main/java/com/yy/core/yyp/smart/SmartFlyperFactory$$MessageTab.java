/*
 * Maps IImService to a proxy whose five methods each make one SmartFlyper.getInstance().send call
 * and return its Observable. Every call passes 301 as the first id, followed by its own pair of
 * ids, a parameter map and an optional body string. The last argument is the class that matches
 * the Observable's element type.
 */
package com.yy.core.yyp.smart;

import com.yy.core.im.bean.ImUserInfoBean;
import com.yy.core.im.bean.IntimacyConfigBean;
import com.yy.core.im.bean.UnReadBean;
import com.yy.core.room.protocol.BaseEntity;
import com.yy.mobile.plugin.dreamerim.core.im.IImService;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;

/**
 * SmartFlyper factory of the message-tab module (the code generated from its @SmartUri
 * interfaces): serves IImService, each call one request with the ids of its @SmartUri,
 * the @SmartParam values by name and the @SmartJson value as the body.
 */
public final class SmartFlyperFactory$$MessageTab implements SmartFlyperFactory {

    public SmartFlyperFactory$$MessageTab() {
    }

    @Override
    public Object create(Class<?> api) {
        if (api == IImService.class) {
            // Builds a new proxy for each call. The proxy keeps no state, so any two instances
            // behave the same.
            return new ImServiceProxy();
        }
        return null;
    }

    private static final class ImServiceProxy implements IImService {

        @Override
        public Observable<IntimacyConfigBean> getIntimacyConfig() {
            // Calls without parameters still pass a fresh empty map, never null, and pass null as
            // the body.
            return SmartFlyper.getInstance().send(301, 299, 300,
                    new HashMap<String, Object>(), null, IntimacyConfigBean.class);
        }

        @Override
        public Observable<ImUserInfoBean> getUserInfo(String info) {
            // The caller's string is passed unchanged as the body, and a null string stays null.
            return SmartFlyper.getInstance().send(301, 217, 218,
                    new HashMap<String, Object>(), info, ImUserInfoBean.class);
        }

        @Override
        public Observable<UnReadBean> getUnReadCount() {
            return SmartFlyper.getInstance().send(301, 221, 222,
                    new HashMap<String, Object>(), null, UnReadBean.class);
        }

        @Override
        public Observable<BaseEntity> queryEntity(String uids) {
            return SmartFlyper.getInstance().send(301, 223, 224,
                    new HashMap<String, Object>(), uids, BaseEntity.class);
        }

        @Override
        public Observable<BaseEntity> updateBlacklist(long uid, long blackUid) {
            // The two ids go into the map under the names uid and blackUid, boxed as Long, and the
            // body is null.
            Map<String, Object> params = new HashMap<>();
            params.put("uid", uid);
            params.put("blackUid", blackUid);
            return SmartFlyper.getInstance().send(301, 211, 212, params, null, BaseEntity.class);
        }
    }
}
