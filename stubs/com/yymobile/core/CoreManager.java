// Stand-in for the host's core registry: one instance of each host core, by interface.
package com.yymobile.core;

import com.yy.core.IPluginChannelCore;
import com.yy.core.PluginChannelCoreImpl;
import com.yy.core.auth.AuthCoreImpl;
import com.yy.core.auth.IAuthCore;
import com.yy.core.im.IImCore;
import com.yy.core.im.ImCoreImpl;
import com.yy.core.media.channel.IMediaCore;
import com.yy.core.media.channel.MediaCoreImpl;
import com.yy.core.profile.IProfileCore;
import com.yy.core.profile.ProfileCoreImpl;
import com.yy.core.report.IUploadBs2Core;
import com.yy.core.report.UploadBs2CoreImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreManager {

    private static final Map<Class<?>, Object> cores = new ConcurrentHashMap<>();
    private static final StatisticCore statisticCore = new StatisticCore();

    static {
        cores.put(IAuthCore.class, new AuthCoreImpl());
        cores.put(IProfileCore.class, new ProfileCoreImpl());
        cores.put(IImCore.class, new ImCoreImpl());
        cores.put(IMediaCore.class, new MediaCoreImpl());
        cores.put(IUploadBs2Core.class, new UploadBs2CoreImpl());
        cores.put(IPluginChannelCore.class, new PluginChannelCoreImpl());
    }

    public static <T> T getCore(Class<T> coreClass) {
        return coreClass.cast(cores.get(coreClass));
    }

    public static StatisticCore getStatisticCore() {
        return statisticCore;
    }
}
