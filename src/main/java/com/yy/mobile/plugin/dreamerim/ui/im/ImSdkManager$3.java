/*
 * Receives channel status changes and only logs each status code under the shared IM tag.
 */
package com.yy.mobile.plugin.dreamerim.ui.im;

import com.yy.mobile.util.log.AppLog;
import com.yy.platform.baseservice.IChannelListener;

class ImSdkManager$3 implements IChannelListener.IChannelStatusNotify {

    @Override
    public void onStatus(int status) {
        AppLog.info(ImSdkManager.IM_TAG, "IChannelStatusNotify onStatus=" + status);
    }
}
