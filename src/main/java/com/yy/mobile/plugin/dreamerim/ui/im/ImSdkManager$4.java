/*
 * Hands the channel the auth core's "linkd" token when it asks for a uid, or null when no such
 * token is held; the uid argument is never read.
 */
package com.yy.mobile.plugin.dreamerim.ui.im;

import com.yy.core.auth.IAuthCore;
import com.yy.mobile.util.log.AppLog;
import com.yy.platform.baseservice.IChannelListener;
import com.yymobile.core.CoreManager;

class ImSdkManager$4 implements IChannelListener.ITokenProvider {

    @Override
    public byte[] getToken(long uid) {
        AppLog.info(ImSdkManager.IM_TAG, "YYServiceCore | getToken");
        if ((CoreManager.getCore(IAuthCore.class).getToken("linkd") != null)) {
            return CoreManager.getCore(IAuthCore.class).getToken("linkd");
        }
        return null;
    }
}
