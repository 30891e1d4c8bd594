// Stand-in for the host's channel plug-in core implementation: records each channel join (the host would open the room).
package com.yy.core;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginChannelCoreImpl implements IPluginChannelCore {

    /** Each join as {sid, subSid}. */
    public final List<long[]> joinedChannels = new CopyOnWriteArrayList<>();

    @Override
    public void joinChannel(Activity activity, long sid, long subSid) {
        joinedChannels.add(new long[]{sid, subSid});
    }
}
