// Stand-in for the host's event asking the host to request (storage) permissions for activity.
package com.yy.mobile.event;

import android.app.Activity;

public class PermissionRequestEvent {

    public final boolean request;
    public final Activity activity;

    public PermissionRequestEvent(boolean request, Activity activity) {
        this.request = request;
        this.activity = activity;
    }
}
