// Stand-in for the network-service SDK's listener interfaces (com.yy.platform.baseservice).
package com.yy.platform.baseservice;

public interface IChannelListener {

    interface IServiceBroadcastNotify {
        void onBroadCast(long seqNo, long fromUid, long groupId, String serviceName, String funcName, String busType, byte[] body);
    }

    interface IServiceUnicastNotify {
        void onUnicast(long uid, String serviceName, String funcName, String busType, byte[] body);
    }

    interface IServiceStrGroupBroadcastNotify {
        void onBroadCastFromStrGroup(long seqNo, String originUid, String serviceName, String funcName, String busType, byte[] body);
    }

    interface IChannelStatusNotify {
        void onStatus(int status);
    }

    interface ITokenProvider {
        byte[] getToken(long uid);
    }
}
