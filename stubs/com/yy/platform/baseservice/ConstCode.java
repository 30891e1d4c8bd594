// Stand-in for the network-service SDK's result codes (com.yy.platform.baseservice).
// SDK codes used by the stand-in YYServiceCore: 0 ok, 1 the server refused (see SrvResCode),
// -1 no network, -3 not bound.
package com.yy.platform.baseservice;

public class ConstCode {

    public static class SdkResCode {
        public static String desc(int code) {
            switch (code) {
                case 0: return "success";
                case 1: return "server returned a failure";
                case -1: return "network unavailable";
                case -3: return "not bound";
                default: return "sdk error " + code;
            }
        }
    }

    public static class SrvResCode {
        public static String desc(int code) {
            switch (code) {
                case 0: return "success";
                case 401: return "token refused";
                case 404: return "no such service";
                default: return "server error " + code;
            }
        }
    }
}
