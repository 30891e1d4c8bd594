// Stand-in for the host injection framework's Darts registry: keeps factories, hands out one implementation per interface.
package com.yy.android.sniper.api.darts;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DartsApi {

    private static final List<DartsFactory> factories = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

    private DartsApi() {
    }

    public static void init(DartsFactory[] moduleFactories) {
        for (DartsFactory factory : moduleFactories) {
            if (!factories.contains(factory)) {
                factories.add(factory);
            }
        }
    }

    /** The implementation registered for api (created once, then shared), or null when no factory has one. */
    public static synchronized <T> T getDartsNullable(Class<T> api) {
        Object instance = instances.get(api);
        if (instance == null) {
            for (DartsFactory factory : factories) {
                instance = factory.create(api);
                if (instance != null) {
                    instances.put(api, instance);
                    break;
                }
            }
        }
        return api.cast(instance);
    }
}
