// Stand-in for the host's application-wide event bus (same delivery as RxBus, its own subscribers).
package com.yy.mobile;

public class AppEventBus extends RxBus {

    private static final AppEventBus DEFAULT = new AppEventBus();

    public static AppEventBus getDefault() {
        return DEFAULT;
    }
}
