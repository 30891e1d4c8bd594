/*
 * Contract for a channel mode covering login, logout and RPC calls, each of which reports results
 * through callbacks or the RPC object.
 */
package com.yy.yylogger.mode;

import android.support.annotation.NonNull;

import com.yy.platform.baseservice.IChannelListener;

/**
 * 通道接口定义类
 */
public interface IChannelMode {

    public interface LoginCallback {

        public void success(String data);

        public void failed(int code, int subCode, String msg);
    }

    void login(long nServiceID, long uid, LoginCallback callback, IChannelListener.IServiceUnicastNotify listener);

    public interface LogoutCallback {

        public void success(String data);

        public void failed(int code, int subCode, String msg);
    }

    void logout(LogoutCallback callback, IChannelListener.IServiceUnicastNotify listener);

    /**
     * In both modes shown, rpcCall2 calls getData once and then at most one of handleResponse or
     * onError. The returned Error is ignored.
     */
    interface RPC {

        ProtoNames getProtoNames();

        byte[] getData();

        Error handleResponse(@NonNull byte[] responseData);

        void onError(int errCode, String errMsg);
    }

    void rpcCall2(RPC rpc);

    /**
     * Immutable pair that names the service and the method an RPC request targets.
     */
    public static class ProtoNames {
        private final String mServiceName;
        private final String mMethodName;

        public String getServiceName() {
            return mServiceName;
        }

        public String getMethodName() {
            return mMethodName;
        }

        public ProtoNames(String serviceName, String methodName) {
            mServiceName = serviceName;
            mMethodName = methodName;
        }
    }
}
