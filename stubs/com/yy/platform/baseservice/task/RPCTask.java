// Stand-in for the network-service SDK's RPC task parameters (com.yy.platform.baseservice.task).
package com.yy.platform.baseservice.task;

public class RPCTask {

    public static class RequestParam {
        public final String serviceName;
        public final String funcName;
        public final byte[] data;
        public final String protoType;

        // context and the last three are options the stand-in backend does not use.
        public RequestParam(String context, String serviceName, String funcName, byte[] data, String protoType,
                            Object headers, Object routeArgs, Object options) {
            this.serviceName = serviceName;
            this.funcName = funcName;
            this.data = data;
            this.protoType = protoType;
        }
    }

    public static class ResponseParam {
        public byte[] mResponseData;
    }
}
