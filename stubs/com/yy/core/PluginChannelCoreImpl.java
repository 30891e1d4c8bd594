// Stand-in for the host's channel plug-in core implementation: logs each channel join (the host would open the room).
package com.yy.core;

import android.app.Activity;

import com.yy.mobile.util.log.Logger;

public class PluginChannelCoreImpl implements IPluginChannelCore {

    @Override
    public void joinChannel(Activity activity, long sid, long subSid) {
        Logger.info("PluginChannelCore", "joinChannel sid=" + sid + " subSid=" + subSid);
    }
}
