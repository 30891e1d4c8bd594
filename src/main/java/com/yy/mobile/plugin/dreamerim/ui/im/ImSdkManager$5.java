/*
 * Handles the result of the bind RPC. On success it opens Hummer for userId through imSdkManager
 * unless Hummer is already in the Opened state; a failure is only logged.
 */
package com.yy.mobile.plugin.dreamerim.ui.im;

import com.syroren.im.HMR;
import com.yy.mobile.util.log.AppLog;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.task.BindTask;

class ImSdkManager$5 implements IRPCChannel.RPCCallback<BindTask.ResponseParam> {
    /**
     * Both fields are read on success. imSdkManager must be set before a success arrives while
     * Hummer is not open, or openHummer is called on null.
     */
    long userId;
    ImSdkManager imSdkManager;

    @Override
    public void onSuccess(int uri, BindTask.ResponseParam task) {
        handleBindResponse(uri, task);
    }

    public void handleBindResponse(int uri, BindTask.ResponseParam responseParam) {
        AppLog.info(ImSdkManager.IM_TAG, "RPCCallback onSuccess");
        //绑定成功的时候，如果HummerSDK还没启动，那么要启动一下它
        if (HMR.getState() != HMR.State.Opened) {
            imSdkManager.openHummer(userId);
        }
    }

    @Override
    public void onFail(int uri, int errorCode, int errorUri, Exception exception) {
        AppLog.info(ImSdkManager.IM_TAG, "RPCCallback onFail");
    }
}
