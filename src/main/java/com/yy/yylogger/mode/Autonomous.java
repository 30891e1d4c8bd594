/*
 * Channel mode that sets up the service core itself. The first login initializes the core through
 * GSLB, registers the unicast listener, and binds the uid on a new thread, fetching a token over
 * HTTP when the core asks for one. logout unregisters the listener, unbinds and clears the static
 * initialized flag. rpcCall2 sends data as JSON only while that flag is set, and it reports the
 * outcome through the RPC object's handleResponse or onError.
 */
package com.yy.yylogger.mode;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.yy.platform.baseservice.ConstCode;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.yylogger.Logger;
import com.yy.yylogger.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Autonomous implements IChannelMode {

    /**
     * Static and shared by all instances: the first login sets it, logout clears it, so the next
     * login registers the listener and binds again.
     */
    private static boolean initialized = false;

    /**
     * Set from Logger.getContext, and only by a login that performs initialization.
     */
    private Context context;

    /**
     * Token server; fetchToken asks tokenUrl + uid.
     */
    public static String tokenUrl = "https://tokens.example/token/";

    @Override
    public void login(long nServiceID, final long uid, final LoginCallback callback, IChannelListener.IServiceUnicastNotify listener) {

        // While the flag is set, a further login does nothing and never calls its callback.
        if (!initialized) {
            context = Logger.getContext();

            YYServiceCore.initWithGSLB(context, nServiceID, "", new ServiceProfileFactory() {
                // The profile factory supplies no channel profile, and a log profile with no log
                // object, no logcat output and no log path.
                @Override
                public ChannelProfile channelProfile() {
                    return null;
                }

                @Override
                public LogProfile logProfile() {
                    return new LogProfile() {
                        @Override
                        public ILog getLog() {
                            return null;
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
            }, null);

            YYServiceCore.getInstance().registUnicastListener(listener);

            // Binding runs off the calling thread, so login returns before the result is known.
            // Success or failure reaches the caller only through the bind callback.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    YYServiceCore.getInstance().bind(uid, 1, new IChannelListener.ITokenProvider() {
                        @Override
                        public byte[] getToken(long l) {
                            // The service calls this provider with a uid, and fetchToken then
                            // blocks on an HTTP request.
                            return fetchToken(l);
                        }
                    }, new IRPCChannel.RPCCallback<BindTask.ResponseParam>() {
                        @Override
                        public void onSuccess(int reqId, BindTask.ResponseParam responseParam) {
                            callback.success(responseParam.mResMsg);
                        }

                        @Override
                        public void onFail(int reqId, int errCode, int srvCode, Exception alertMsg) {
                            callback.failed(errCode, srvCode, alertMsg.getMessage());
                        }
                    });

                }
            }).start();

            // The flag is set as soon as the thread starts, not when bind succeeds. After a failed
            // bind, further logins are therefore ignored until logout runs.
            initialized = true;
        }
    }

    @Override
    public void logout(final LogoutCallback callback, IChannelListener.IServiceUnicastNotify listener) {

        if (initialized) {
            YYServiceCore.getInstance().unregistUnicastListener(listener);

            YYServiceCore.getInstance().unBind(new IRPCChannel.RPCCallback<UnBindTask.ResponseParam>() {
                @Override
                public void onSuccess(int reqID, UnBindTask.ResponseParam data) {
                    callback.success(data.mResMsg);
                }

                @Override
                public void onFail(int reqID, int errCode, int srvCode, Exception alertMsg) {
                    callback.failed(errCode, srvCode, alertMsg.getMessage());
                }
            });
            // Cleared right after unBind is sent, without waiting for its result.
            initialized = false;
        }
    }

    @Override
    public void rpcCall2(final RPC rpc) {

        // When the mode is not initialized, the call is dropped and neither handleResponse nor
        // onError runs.
        if (initialized) {

            byte[] data = rpc.getData();

            if (null == data) {
                // Code 0 here reports missing data before any request is made.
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
                            // Any other code comes from the SDK, so its text is looked up in the
                            // SDK table.
                            rpc.onError(errCode, ConstCode.SdkResCode.desc(errCode));
                        } else {
                            rpc.onError(srvCode, ConstCode.SrvResCode.desc(srvCode));
                        }
                    }
                });

            }
        }
    }

    /**
     * Requests tokenUrl followed by the decimal uid and returns the bytes of the "object" string
     * in the JSON reply, encoded with the default charset. A null reply, a network error or
     * malformed JSON all yield null.
     */
    private byte[] fetchToken(long uid) {
        try {
            String url = tokenUrl + uid;
            String response = HttpUtils.httpGet(url);

            if (response != null) {
                return new JSONObject(response).getString("object").getBytes();
            } else {
                return null;
            }

        } catch (NetworkErrorException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
