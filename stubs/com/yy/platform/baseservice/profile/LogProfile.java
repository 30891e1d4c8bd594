// Stand-in for the network-service SDK's log profile (com.yy.platform.baseservice.profile).
package com.yy.platform.baseservice.profile;

public interface LogProfile {
    interface ILog {
        void outputLog(String log);
    }

    ILog getLog();

    boolean isLogCat();

    String logPath();
}
