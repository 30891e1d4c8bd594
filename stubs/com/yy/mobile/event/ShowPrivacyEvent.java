// Stand-in for the host's event asking the host to show the privacy-policy prompt over activity.
package com.yy.mobile.event;

import android.app.Activity;

public class ShowPrivacyEvent {

    public final Activity activity;

    public ShowPrivacyEvent(Activity activity) {
        this.activity = activity;
    }
}
