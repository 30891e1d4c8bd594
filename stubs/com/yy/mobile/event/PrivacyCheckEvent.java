// Stand-in for the host's event asking the host to check (and prompt for) the privacy policy over activity.
package com.yy.mobile.event;

import android.app.Activity;

public class PrivacyCheckEvent {

    public final Activity activity;

    public PrivacyCheckEvent(Activity activity) {
        this.activity = activity;
    }
}
