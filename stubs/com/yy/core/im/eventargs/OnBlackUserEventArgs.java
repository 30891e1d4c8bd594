// Stand-in for the host's event "the user blacklisted uid", posted on RxBus.
package com.yy.core.im.eventargs;

public class OnBlackUserEventArgs {

    public long uid;

    public OnBlackUserEventArgs(long uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "OnBlackUserEventArgs{uid=" + uid + "}";
    }
}
