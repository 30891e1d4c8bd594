/*
 * Drives the Hummer IM SDK from authentication events. A single instance registers itself with
 * NotificationCenter in its constructor, so its @CoreEvent methods receive login, kick-off and
 * logout notifications on the UI thread. init installs the SDK logger, registers a service channel
 * in UDB-token autonomous mode and initialises HMR. A login opens Hummer for that user in a region
 * picked from the IM environment setting and posts OpenHummerSuccessEventArgs on success. Kick-off
 * and logout both close it.
 */
package com.yy.mobile.plugin.dreamerim.ui.im;

import android.content.Context;

import com.syroren.im.HMR;
import com.syroren.im.ServiceChannel;
import com.syroren.im._internals.log.Log;
import com.syroren.im.model.auth.TokenProvider;
import com.yy.common.notification.NotificationCenter;
import com.yy.common.notification.ThreadMode;
import com.yy.common.notification.annotation.CoreEvent;
import com.yy.common.util.DebugConfig;
import com.yy.core.auth.IAuthCore;
import com.yy.core.auth.IAuthNotify;
import com.yy.core.consts.Env;
import com.yy.mobile.AppEventBus;
import com.yy.mobile.plugin.dreamerim.core.event.OpenHummerSuccessEventArgs;
import com.yy.mobile.util.log.AppLog;
import com.yymobile.core.CoreManager;

public class ImSdkManager {
    /**
     * Package-visible so the $3, $4 and $5 callbacks log under the same tag.
     */
    final static String IM_TAG = ImSdkManager.class.getSimpleName();


    public static ImSdkManager getInstance() {
        return ImSdkManager.SingletonInstance.INSTANCE;
    }

    /**
     * Registering here means the instance receives auth events as soon as getInstance is first
     * called, whether or not init has run yet.
     */
    private ImSdkManager() {
        NotificationCenter.INSTANCE.addObserver(this);
    }

    public void init(Context context) {
        AppLog.info(IM_TAG, "init start");
        setupHummerLogger();
        initHummer(context);
    }

    private void setupHummerLogger() {
        Log.setLogger(new Log.Logger() {
            @Override
            public void log(int priority, String message) {
                // 6: error, 4: info, everything else only in debug builds
                if (android.util.Log.ERROR == priority)
                    AppLog.error("HummerSDK", message);
                else if (android.util.Log.INFO == priority)
                    AppLog.info("HummerSDK", message);
                else if (DebugConfig.getInstance().isDebuggable()) {
                    AppLog.debug("HummerSDK", message);
                }
            }
        });
    }

    private void initHummer(Context context) {
        HMR.registerChannel(new ServiceChannel(new ServiceChannel.AutonomousMode(ServiceChannel.AutonomousMode.YY_UDB_TOKEN)));
        // Hummer app id
        HMR.init(context, 0L);
    }

    /**
     * Only the Product IM setting maps to the production region string; every other setting falls
     * through to the test region.
     */
    private String getRegion() {
        Env.ImSetting env = Env.getInstance().getImSetting();
        if (env == Env.ImSetting.Product) {
            AppLog.info(IM_TAG, "current region=china/private/share");
            return "china/private/share";
        } else {
            AppLog.info(IM_TAG, "current region=shenzhen/test/2");
            return "shenzhen/test/2";
        }
    }

    /**
     * Package-private so the bind callback in $5 can reach it. It can run both from onLoginSucceed
     * and from a bind success while Hummer is not Opened.
     */
    final void openHummer(long userId) {
        AppLog.info(IM_TAG, "openHummer userId= " + userId);
        // The token provider does the same "linkd" lookup as the channel token provider in $4 and
        // returns null when none is held; its own userId parameter is not read.
        HMR.open(userId, getRegion(), null, new TokenProvider() {
            @Override
            public byte[] getToken(long userId) {
                AppLog.info(IM_TAG, "HMR TokenProvider | getToken");
                if ((CoreManager.getCore(IAuthCore.class).getToken("linkd") != null)) {
                    return CoreManager.getCore(IAuthCore.class).getToken("linkd");
                }
                return null;
            }
        }, new HMR.Completion() {
            @Override
            public void onSuccess() {
                AppLog.info(IM_TAG, "HMR open | onSuccess");
                // Here userId is openHummer's argument, so listeners learn which user Hummer was
                // opened for; the failure branch only logs and posts nothing.
                AppEventBus.getDefault().post(new OpenHummerSuccessEventArgs(userId));
            }

            @Override
            public void onFailed(com.syroren.im.Error error) {
                AppLog.info(IM_TAG, "HMR open | onFailed error =" + error);
            }
        });
    }

    /**
     * Close results are only logged; nothing here resets state or retries.
     */
    private void closeHummer() {
        HMR.close(new HMR.Completion() {
            @Override
            public void onSuccess() {
                AppLog.info(IM_TAG, "HMR close | onSuccess");

            }

            @Override
            public void onFailed(com.syroren.im.Error error) {
                AppLog.info(IM_TAG, "HMR close | onFailed");

            }
        });
    }


    /**
     * Holder class: the JVM creates INSTANCE, and runs the constructor's observer registration,
     * once on the first getInstance call, with class initialisation keeping this thread-safe.
     */
    private static class SingletonInstance {
        private static final ImSdkManager INSTANCE = new ImSdkManager();
    }

    /**
     * 登录成功后开启HummerSDK
     */
    @CoreEvent(coreClientClass = IAuthNotify.class, threadMode = ThreadMode.UI)
    public void onLoginSucceed(long userId) {
        AppLog.info(IM_TAG, "onLoginSucceed userId=" + userId);
        openHummer(userId);
    }

    /***
     * 账号在其它地方登录了
     * 处理：关闭IMSDK
     * */
    @CoreEvent(coreClientClass = IAuthNotify.class, threadMode = ThreadMode.UI)
    public void onKickOff(byte[] by, int reasonCode) {
        AppLog.info(IM_TAG, "onKickOff");
        closeHummer();
    }

    /**
     * 登出，和onKickOff一个效果
     */
    @CoreEvent(coreClientClass = IAuthNotify.class, threadMode = ThreadMode.UI)
    public void onLogout() {
        AppLog.info(IM_TAG, "onLogout");
        closeHummer();
    }

}
