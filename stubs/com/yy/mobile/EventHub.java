// Stand-in for the host's event hub (same delivery as RxBus, its own subscribers).
package com.yy.mobile;

public class EventHub extends RxBus {

    private static final EventHub DEFAULT = new EventHub();

    public static EventHub getDefault() {
        return DEFAULT;
    }
}
