// Stand-in for the network-service SDK's group (un)subscribe result (com.yy.platform.baseservice.task).
package com.yy.platform.baseservice.task;

public class BroadSubOrUnSubTaskV2 {
    public static class ResponseParam {
    }
}
