// Stand-in for the network-service SDK's channel profile (com.yy.platform.baseservice.profile); callers pass null.
package com.yy.platform.baseservice.profile;

public interface ChannelProfile {
}
