// Stand-in for the network-service SDK's bind task result (com.yy.platform.baseservice.task).
package com.yy.platform.baseservice.task;

public class BindTask {
    public static class ResponseParam {
        public String mResMsg;
    }
}
