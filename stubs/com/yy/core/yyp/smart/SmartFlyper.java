// Stand-in for the host RPC framework: module factories and proxies of @SmartUri interfaces; no server here answers their requests.
package com.yy.core.yyp.smart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;

public class SmartFlyper {

    private static final SmartFlyper INSTANCE = new SmartFlyper();

    private final List<SmartFlyperFactory> factories = new CopyOnWriteArrayList<>();

    public static SmartFlyper getInstance() {
        return INSTANCE;
    }

    public void addFactory(SmartFlyperFactory factory) {
        factories.add(factory);
    }

    /** A proxy of api from the first factory serving it, or null. */
    public <T> T create(Class<T> api) {
        for (SmartFlyperFactory factory : factories) {
            Object proxy = factory.create(api);
            if (proxy != null) {
                return api.cast(proxy);
            }
        }
        return null;
    }

    /** One request (params from @SmartParam, json from @SmartJson): fails, as no server serves srvId. */
    public <T> Observable<T> send(int srvId, int signIn, int signOut, Map<String, Object> params, String json,
                                  Class<T> resultType) {
        return Observable.error(new IllegalStateException("no server for srvId " + srvId));
    }
}
