// Stand-in for the network-service SDK's profile factory (com.yy.platform.baseservice.profile).
package com.yy.platform.baseservice.profile;

public interface ServiceProfileFactory {
    LogProfile logProfile();

    ChannelProfile channelProfile();
}
