// Stand-in for the host's second entry to the core registry (same cores as CoreManager).
package com.yymobile.core;

public class CoreFactory {

    public static <T> T getCore(Class<T> coreClass) {
        return CoreManager.getCore(coreClass);
    }
}
