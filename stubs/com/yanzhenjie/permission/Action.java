// Stands in for AndPermission 2.0.2's Action (see AndPermission.java for why it is a stand-in).
package com.yanzhenjie.permission;

public interface Action<T> {
    void onAction(T data);
}
