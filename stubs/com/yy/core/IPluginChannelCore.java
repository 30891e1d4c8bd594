// Stand-in for the host's channel (live room) plug-in core.
package com.yy.core;

import android.app.Activity;

public interface IPluginChannelCore {

    void joinChannel(Activity activity, long sid, long subSid);
}
