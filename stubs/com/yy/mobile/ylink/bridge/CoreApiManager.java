// Stand-in for the host's bridge that hands plug-ins the host's APIs by class.
package com.yy.mobile.ylink.bridge;

import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreApiManager {

    private static final CoreApiManager INSTANCE = new CoreApiManager();

    private final Map<Class<?>, Object> apis = new ConcurrentHashMap<>();

    private CoreApiManager() {
        apis.put(NavigationUtilApi.class, new NavigationUtilApi());
    }

    public static CoreApiManager getInstance() {
        return INSTANCE;
    }

    public <T> T getApi(Class<T> api) {
        return api.cast(apis.get(api));
    }
}
