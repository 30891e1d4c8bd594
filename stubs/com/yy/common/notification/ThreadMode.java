// Stand-in for the host notification centre's thread choice of a @CoreEvent method.
package com.yy.common.notification;

public enum ThreadMode {
    UI
}
