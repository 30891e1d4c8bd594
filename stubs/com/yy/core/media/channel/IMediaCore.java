// Stand-in for the host's media (voice room) core interface.
package com.yy.core.media.channel;

public interface IMediaCore {

    boolean isMicInUse();
}
