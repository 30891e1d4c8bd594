// Stand-in for the host's media core: whether a live room currently holds the microphone (none is open here).
package com.yy.core.media.channel;

public class MediaCoreImpl implements IMediaCore {

    @Override
    public boolean isMicInUse() {
        return false;
    }
}
