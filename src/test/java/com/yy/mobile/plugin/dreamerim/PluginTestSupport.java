package com.yy.mobile.plugin.dreamerim;

import com.syroren.im.HMR;
import com.syroren.im.HMRTest;
import com.yy.android.small.pluginbase.IPluginManager;
import com.yy.core.auth.AuthCoreImpl;
import com.yy.core.auth.IAuthCore;
import com.yy.mobile.config.BasicConfig;
import com.yymobile.core.CoreManager;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Starts the plug-in as the host does and logs users in and out through the host's auth core. */
public final class PluginTestSupport {

    private PluginTestSupport() {
    }

    /** Resets the backend, gives the plug-in this test's application and initialises it. */
    public static void initialize() {
        if (HMR.getState() == HMR.State.Opened) {
            logout();
        }
        Backend.reset();
        BasicConfig.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        PluginEntryPoint.INSTANCE.initialize(new IPluginManager() {
        });
    }

    public static AuthCoreImpl auth() {
        return (AuthCoreImpl) CoreManager.getCore(IAuthCore.class);
    }

    /** Logs uid in with a backend-issued token and waits until the plug-in has opened the IM. */
    public static void login(long uid) {
        auth().login(uid);
        HMRTest.await(() -> HMR.getState() == HMR.State.Opened);
    }

    /** Logs out and waits until the IM is closed. */
    public static void logout() {
        auth().logout();
        HMRTest.await(() -> HMR.getState() == HMR.State.Closed);
    }
}
