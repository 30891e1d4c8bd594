// Stand-in for the host's bus shared with plug-ins (same delivery as RxBus, its own subscribers).
package com.yy.mobile;

public class PluginBus extends RxBus {

    private static final PluginBus INSTANCE = new PluginBus();

    public static PluginBus getInstance() {
        return INSTANCE;
    }
}
