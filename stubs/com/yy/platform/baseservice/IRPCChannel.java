// Stand-in for the network-service SDK's RPC callback (com.yy.platform.baseservice).
package com.yy.platform.baseservice;

public interface IRPCChannel {

    interface RPCCallback<T> {
        void onSuccess(int seq, T res);

        void onFail(int seq, int sdkResCode, int srvResCode, Exception e);
    }
}
