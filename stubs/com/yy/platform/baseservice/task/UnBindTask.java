// Stand-in for the network-service SDK's unbind task result (com.yy.platform.baseservice.task).
package com.yy.platform.baseservice.task;

public class UnBindTask {
    public static class ResponseParam {
        public String mResMsg;
    }
}
