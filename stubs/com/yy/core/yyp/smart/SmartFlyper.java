// Stand-in for the host RPC framework: module factories, proxies of @SmartUri interfaces, requests via setTransport (seam).
package com.yy.core.yyp.smart;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;

public class SmartFlyper {

    /** The way requests reach the server: the answer, as an instance of resultType. */
    public interface Transport {
        Object send(int srvId, int signIn, int signOut, Map<String, Object> params, String json,
                    Class<?> resultType) throws Exception;
    }

    private static final SmartFlyper INSTANCE = new SmartFlyper();

    private final List<SmartFlyperFactory> factories = new CopyOnWriteArrayList<>();
    private volatile Transport transport;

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

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /** Sends one request (params from @SmartParam, json from @SmartJson) and emits the server's answer. */
    public <T> Observable<T> send(final int srvId, final int signIn, final int signOut,
                                  final Map<String, Object> params, final String json, final Class<T> resultType) {
        return Observable.fromCallable(() -> {
            Transport t = transport;
            if (t == null) {
                throw new IllegalStateException("no server for srvId " + srvId);
            }
            return resultType.cast(t.send(srvId, signIn, signOut, params, json, resultType));
        });
    }
}
