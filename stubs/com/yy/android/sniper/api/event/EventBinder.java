// Stand-in for the host injection framework's event binder (generated per class with @BusEvent handlers).
package com.yy.android.sniper.api.event;

public interface EventBinder {

    void bindEvent(Object target);

    void unBindEvent();
}
