/*
 * Supplies the service core's profiles: a log profile that sends each core log line to AppLog
 * under the simple name of YYServiceCore, with logcat output turned off and no log path given, and
 * no channel profile at all.
 */
package com.yy.mobile.plugin.dreamerim.ui.im;

import com.yy.mobile.util.log.AppLog;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;

class ImSdkManager$2 implements ServiceProfileFactory {


    @Override
    public LogProfile logProfile() {
        return new LogProfile() {

            @Override
            public ILog getLog() {
                return new ILog() {
                    @Override
                    public void outputLog(String s) {
                        AppLog.info(YYServiceCore.class.getSimpleName(), s);
                    }
                };
            }

            @Override
            public boolean isLogCat() {
                return false;
            }

            @Override
            public String logPath() {
                return null;
            }
        };
    }

    @Override
    public ChannelProfile channelProfile() {
        return null;
    }
}
