// Stand-in for the host's media core: whether a live room currently holds the microphone.
package com.yy.core.media.channel;

public class MediaCoreImpl implements IMediaCore {

    private volatile boolean micInUse;

    @Override
    public boolean isMicInUse() {
        return micInUse;
    }

    public void setMicInUse(boolean inUse) {
        micInUse = inUse;
    }
}
