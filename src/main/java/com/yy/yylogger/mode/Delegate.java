/*
 * Channel mode that uses a service core set up elsewhere, and does nothing when
 * YYServiceCore.getInstance() returns null. login and logout only register or unregister the
 * unicast listener and never call their callbacks. rpcCall2 builds the same JSON request as
 * Autonomous and routes the results to the RPC object.
 */
package com.yy.yylogger.mode;

import com.yy.platform.baseservice.ConstCode;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.task.RPCTask;

public class Delegate implements IChannelMode {

    @Override
    public void login(long nServiceID, long uid, final LoginCallback callback, IChannelListener.IServiceUnicastNotify listener) {

        // The service ID, uid and callback are not used here, so no bind happens in this mode.
        if (null != YYServiceCore.getInstance()) {
            YYServiceCore.getInstance().registUnicastListener(listener);
        }
    }

    @Override
    public void logout(final LogoutCallback callback, IChannelListener.IServiceUnicastNotify listener) {

        if (null != YYServiceCore.getInstance()) {
            YYServiceCore.getInstance().unregistUnicastListener(listener);
        }
    }

    @Override
    public void rpcCall2(final RPC rpc) {

        // Without an instance the RPC is dropped, and neither onError nor handleResponse runs.
        if (null != YYServiceCore.getInstance()) {

            byte[] data = rpc.getData();

            if (null == data) {
                // Code 0 signals missing data before any request is sent.
                rpc.onError(0, "Failed acquiring data from RPC object");
            } else {
                RPCTask.RequestParam requestParam = new RPCTask.RequestParam("", rpc.getProtoNames().getServiceName(),
                        rpc.getProtoNames().getMethodName(), data,
                        "application/json;charset=utf-8", null, null, null);


                YYServiceCore.getInstance().rpcCall(requestParam, null, new IRPCChannel.RPCCallback<RPCTask.ResponseParam>() {

                    @Override
                    public void onSuccess(int reqId, RPCTask.ResponseParam responseParam) {
                        rpc.handleResponse(responseParam.mResponseData);
                    }

                    @Override
                    public void onFail(int reqId, int errCode, int srvCode, Exception alertMsg) {
                        // error code 1 means the server returned the failure
                        if (errCode != 1) {
                            // Codes other than 1 come from the SDK and are described from the SDK
                            // table.
                            rpc.onError(errCode, ConstCode.SdkResCode.desc(errCode));
                        } else {
                            rpc.onError(srvCode, ConstCode.SrvResCode.desc(srvCode));
                        }
                    }
                });

            }
        }
    }
}
