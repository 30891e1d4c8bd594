/*
 * Carries RPC calls, server pushes and connection-state events between the IM layer and
 * YYServiceCore as an implementation of Channel. initService sets up the core only under
 * AutonomousMode. openService registers three push listeners and then lets the Mode open the
 * session on the work queue, removing the listeners again if opening fails; closeService reverses
 * both steps. run checks the login user, the network and the request bytes, sends the call, and
 * hands the response or a mapped Error back to the RPC on the work queue, discarding results if
 * the current user changed meanwhile. Notification handlers and state listeners live in static
 * collections shared by every instance.
 */
package com.syroren.im;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.HummerException;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.services.user.UserService;
import com.syroren.im._internals.shared.HiidoReporter;
import com.syroren.im.model.auth.TokenProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.yy.platform.baseservice.ConstCode;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTaskV2;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.platform.baseservice.utils.UserGroupTypeString;
import com.yy.yylogger.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceChannel implements Channel {

    /**
     * Strategy for the session step of opening and closing. AutonomousMode binds and unbinds the
     * user with the core itself, while DelegateMode reports success without any core call.
     */
    public interface Mode {

        /**
         * An implementation must finish by dispatching success or failure on completion, because
         * openService relies on the failure path to unregister its push listeners.
         */
        void performOpening(@NonNull User me, @NonNull RichCompletion completion);

        void performClosing();

    }

    private static final String TAG = "ServiceChannel";

    /**
     * Static, so every ServiceChannel shares it. It maps each public listener to the core-level
     * wrapper built in addStateListener, so removeStateListener can unregister that same wrapper
     * object.
     */
    private static Map<Channel.StateChangedListener, IChannelListener.IChannelStatusNotify> stateListeners = new HashMap<>();
    /**
     * Static list walked by onNotify on the work queue. A handler added twice is called twice, and
     * one remove drops only its first occurrence.
     */
    private static List<Channel.NotificationHandler> notifyHandlers = new LinkedList<>();

    private Mode mode;

    /**
     * Each of the three push listeners discards the sequence, sender, group and business-type
     * fields and forwards only the service, function and body to onNotify.
     */
    private final IChannelListener.IServiceBroadcastNotify bcNotifyHandler = new IChannelListener.IServiceBroadcastNotify() {

        @Override
        public void onBroadCast(long seqNo, long fromUid, long groupId, String serviceName, String funcName, String busType, byte[] body) {
            onNotify(serviceName, funcName, body);
        }
    };

    private final IChannelListener.IServiceUnicastNotify unicastNotifyHandler = new IChannelListener.IServiceUnicastNotify() {
        @Override
        public void onUnicast(long uid, String serviceName, String funcName, String busType, byte[] body) {
            onNotify(serviceName, funcName, body);
        }
    };

    private final IChannelListener.IServiceStrGroupBroadcastNotify strGroupBroadcastNotifyHandler = new IChannelListener.IServiceStrGroupBroadcastNotify() {
        @Override
        public void onBroadCastFromStrGroup(long seqNo, String originUid, String serviceName, String funcName, String busType, byte[] body) {
            onNotify(serviceName, funcName, body);
        }
    };

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    /**
     * Declares UserService as the only dependency, of the inherent dynamic kind; the other two
     * dependency queries return null.
     */
    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{UserService.class};
    }

    /**
     * A null mode is only logged, not rejected, and it is stored anyway.
     */
    public ServiceChannel(Mode mode) {

        if (mode == null) {
            Log.e(TAG, Trace.once().method("ServiceChannel").info("mode", "null"));
        }

        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public void initService() {
        // Only AutonomousMode initializes the core here, and only when getInstance returns null;
        // if an instance already exists, it is reused unchanged.
        if (this.mode instanceof AutonomousMode) {
            Logger.addModule("Service", true);
            if (YYServiceCore.getInstance() == null) {
                // Initializes with the app context, the app id, an empty string as the third
                // argument and a profile factory. Its log profile sends core log lines to the
                // Service logger module, with logcat output off and no log path.
                YYServiceCore.initWithGSLB(HMRContext.getAppContext(), HMRContext.appId, "", new ServiceProfileFactory() {

                    @Override
                    public LogProfile logProfile() {
                        return new LogProfile() {
                            @Override
                            public LogProfile.ILog getLog() {
                                return new LogProfile.ILog() {

                                    @Override
                                    public void outputLog(String log) {
                                        Logger.logInfo("Service", log);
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
                }, null);
            }
        }
    }

    @Override
    public void openService(@NonNull final RichCompletion completion) {

        // Registration happens synchronously on the caller's thread, before the Mode opens on the
        // work queue; the failure callback below removes all three listeners again.
        YYServiceCore.getInstance().registUnicastListener(unicastNotifyHandler);

        YYServiceCore.getInstance().registBroadcastListener(bcNotifyHandler);

        YYServiceCore.getInstance().registBroadcastListener(strGroupBroadcastNotifyHandler);

        // The Mode runs on HMRContext.work, and its result is relayed to the caller's completion
        // through CompletionUtils rather than passed on directly.
        HMRContext.work.async(new Runnable() {

            @Override
            public void run() {

                mode.performOpening(HMR.getMe(), new RichCompletion()
                        .onSuccess(new OnSuccess() {

                            @Override
                            public void onSuccess() {
                                CompletionUtils.dispatchSuccess(completion);
                            }

                        }).onFailure(new OnFailure() {

                            @Override
                            public void onFailure(Error err) {

                                // On failure, undoes the registration made at the top of
                                // openService before reporting the error, so the core is left with
                                // none of these listeners.
                                YYServiceCore.getInstance().unregistBroadcastListener(bcNotifyHandler);

                                YYServiceCore.getInstance().unregistUnicastListener(unicastNotifyHandler);

                                YYServiceCore.getInstance().unregistBroadcastListener(strGroupBroadcastNotifyHandler);

                                CompletionUtils.dispatchFailure(completion, err);
                            }

                        }));
            }
        });
    }

    @Override
    public void closeService() {

        // Mirrors openService: push delivery stops first, then the Mode ends the session.
        YYServiceCore.getInstance().unregistBroadcastListener(bcNotifyHandler);

        YYServiceCore.getInstance().unregistUnicastListener(unicastNotifyHandler);

        YYServiceCore.getInstance().unregistBroadcastListener(strGroupBroadcastNotifyHandler);

        mode.performClosing();
    }

    @Override
    public void run(final RPC rpc) {

        // Captured before the call so that both callbacks can tell whether the logged-in user
        // changed while the request was in flight.
        final User currentMe = HMR.getMe();
        Error err = null;
        byte[] body = null;

        // The checks do not stop at the first problem; each one overwrites err, so when several
        // fail, the last one found is reported. Example: no user and no network yields the 1004
        // error, and a null body after that yields 1002 again.
        if (currentMe == null) {
            err = new Error(1002, "Missing login user!");
        }

        // network check
        if (!isNetworkConnected()) {
            err = new Error(1004, "Network disconnected");
        }

        // RPC params check
        try {
            body = rpc.getRequestBytes();
        } catch (Throwable t) {
            // a failure here leaves body null and is reported below
        }

        if (body == null) {
            err = new Error(1002, "Failed parsing data from request", rpc);
        }

        // Any validation error goes to the RPC's error handler synchronously on the caller's
        // thread, and nothing is sent to the core.
        if (err != null) {
            Log.e(TAG, Trace.once().method("runRPC").msg(err.toString()));
            rpc.handleError(err);
            return;
        }

        // YY rpc
        final RPCTask.RequestParam req = new RPCTask.RequestParam("", rpc.serviceName(), rpc.getFunctionName(), body, rpc.protoType(), null, null, null);

        long log_timestamp = System.currentTimeMillis();
        // The short name is used both for this start log line and for return-code reporting on
        // failure.
        final String shortFunctionName = shortFunctionName(rpc);
        Log.i(TAG, Trace.once("start call rpc timestamp:%s, shortFunctionName:%s", log_timestamp, shortFunctionName));
        YYServiceCore.getInstance().rpcCall(req, null, new IRPCChannel.RPCCallback<RPCTask.ResponseParam>() {

            @Override
            public void onSuccess(int seq, final RPCTask.ResponseParam res) {

                // Responses are processed on the work queue rather than on the core's callback
                // thread, so handleResponse runs on the same queue as the other work in this
                // class.
                HMRContext.work.async(new Runnable() {

                    @Override
                    public void run() {

                        Error parseErr = null;

                        try {
                            if (!HMR.isMe(currentMe)) {
                                // YY RPC 等待过程中，当前用户已切换，应丢弃该结果

                                parseErr = new Error(1000, "RPC overdue!", rpc);
                            } else {
                                // handleResponse decodes the bytes. Its exceptions are mapped
                                // below: protobuf decode errors become 2000, a HummerException
                                // supplies its own Error, and anything else becomes -1 with its
                                // stack trace printed.
                                rpc.handleResponse(res.mResponseData);
                            }
                        } catch (InvalidProtocolBufferException e) {
                            parseErr = new Error(2000, "Protocol exceptions", e);
                        } catch (HummerException e) {
                            parseErr = e.error;
                        } catch (Throwable t) {
                            parseErr = new Error(-1, "Undefined exceptions", t);
                            t.printStackTrace();
                        }

                        // Only failures are reported to HiidoReporter, including an overdue
                        // result; a successful response sends no return code.
                        if (parseErr != null) {

                            rpc.handleError(parseErr);
                            HiidoReporter.reportReturnCodeTemporary(shortFunctionName, 0, parseErr.code);
                        }
                    }
                });
            }

            @Override
            public void onFail(int seq, final int sdkResCode, final int srvResCode, final Exception e) {

                HMRContext.work.async(new Runnable() {

                    @Override
                    public void run() {

                        Error srvErr = null;

                        if (! HMR.isMe(currentMe)) {
                            // YY RPC 等待过程中，当前用户已切换，应丢弃该异常

                            srvErr = new Error(1000, "RPC overdue!");
                            // An overdue failure is logged and passed to the RPC, but it returns
                            // before reporting a return code, unlike the other failures.
                            Log.w(TAG, srvErr.desc);

                            rpc.handleError(srvErr);

                            return;
                        }

                        // Any SDK result code other than 1 is treated as a client-side failure and
                        // mapped from sdkResCode; when it is 1, the server's code decides the
                        // error instead.
                        if (sdkResCode != 1) {

                            srvErr = errorFromServiceFailure(true, sdkResCode);

                        } else {

                            srvErr = errorFromServiceFailure(false, srvResCode);
                        }

                        rpc.handleError(srvErr);
                        HiidoReporter.reportReturnCodeTemporary(shortFunctionName, 0, srvErr.code);
                    }
                });
            }
        });
    }

    @Override
    public void addNotificationHandler(NotificationHandler handler) {

        notifyHandlers.add(handler);
    }

    @Override
    public void removeNotificationHandler(NotificationHandler handler) {

        notifyHandlers.remove(handler);
    }

    @Override
    public void subscribeGroupcast(String group, final RichCompletion completion) {

        // The single group name is wrapped in a one-element set because the core subscribes by
        // set. On failure, the Error uses the SDK code and the exception's message and ignores the
        // server code.
        Set<UserGroupTypeString> groups = new HashSet<>();
        groups.add(new UserGroupTypeString(group));
        IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback = new IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam>() {

            @Override
            public void onSuccess(int seq, BroadSubOrUnSubTaskV2.ResponseParam res) {

                CompletionUtils.dispatchSuccess(completion);
            }

            @Override
            public void onFail(int seq, int sdkResCode, int serverResCode, final Exception e) {

                CompletionUtils.dispatchFailure(completion, new Error(sdkResCode, e.getLocalizedMessage()));
            }
        };
        YYServiceCore.getInstance().subscribeStrBroadcast(groups, callback);
    }

    @Override
    public void unSubscribeGroupcast(String group, final RichCompletion completion) {

        Set<UserGroupTypeString> groups = new HashSet<>();
        groups.add(new UserGroupTypeString(group));
        IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback = new IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam>() {

            @Override
            public void onSuccess(int seq, BroadSubOrUnSubTaskV2.ResponseParam res) {
                CompletionUtils.dispatchSuccess(completion);
            }

            @Override
            public void onFail(int seq, int sdkResCode, int serverResCode, final Exception e) {
                CompletionUtils.dispatchFailure(completion, new Error(sdkResCode, e.getLocalizedMessage()));
            }
        };
        // Same shape as subscribeGroupcast, but calls the unsubscribe variant with a one-element
        // set.
        YYServiceCore.getInstance().unSubscribeStrBroadcast(groups, callback);
    }

    @Override
    public void addStateListener(final StateChangedListener listener) {

        // Wraps the listener so that the core's integer status becomes one of the three callback
        // methods.
        IChannelListener.IChannelStatusNotify statusNotify = new IChannelListener.IChannelStatusNotify() {

            @Override
            public void onStatus(int status) {

                // 6: connected, 3: about to connect, anything else: disconnected
                if (status == 6) {
                    listener.onChannelConnected();
                } else if (status == 3) {
                    listener.onPreChannelConnected();
                } else {
                    listener.onChannelDisconnected();
                }
            }
        };

        // Adding the same listener again replaces its map entry with the newer wrapper.
        stateListeners.put(listener, statusNotify);
        // new Handler() binds to the calling thread's Looper, so status callbacks are delivered on
        // that thread and addStateListener must be called from a thread that has a Looper.
        YYServiceCore.getInstance().registChannelStatusListener(statusNotify, new Handler());
    }

    @Override
    public void removeStateListener(StateChangedListener listener) {

        // An unknown listener is ignored. Otherwise the stored wrapper is unregistered from the
        // core and the map entry is dropped.
        IChannelListener.IChannelStatusNotify statusNotify = stateListeners.get(listener);

        if (statusNotify == null) {
            return;
        }

        YYServiceCore.getInstance().unregistChannelStatusListener(statusNotify);
        stateListeners.remove(listener);
    }

    /**
     * IMRPC calls report their Hummer function name, and any other RPC falls back to its full
     * function name.
     */
    private static String shortFunctionName(RPC rpc) {

        return rpc instanceof IMRPC ?
                ((IMRPC) rpc).getHummerFunction() :
                rpc.getFunctionName();
    }

    /**
     * Handlers run on the work queue in registration order, and each receives the same byte array.
     */
    private void onNotify(final String serviceName, final String functionName, final byte[] data) {

        HMRContext.work.async(new Runnable() {

            @Override
            public void run() {

                for (NotificationHandler handler : notifyHandlers) {
                    handler.onNotify(serviceName, functionName, data);
                }
            }
        });
    }

    /**
     * Counts as connected when an active network exists and reports itself available; a missing
     * ConnectivityManager counts as disconnected.
     */
    private boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) HMRContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();

        return info != null && info.isAvailable();
    }

    /**
     * Example: sdkError true with res -2 gives code 1009, and res 5 falls back to 1003. sdkError
     * false gives 4000 for any server code. In both cases the description comes from the matching
     * ConstCode table.
     */
    private Error errorFromServiceFailure(final boolean sdkError, final int res) {

        int code;
        String desc;

        if (sdkError) {

            // SDK result codes mapped to Hummer error codes, others fall back to 1003
            SparseIntArray codes = new SparseIntArray() {

                {
                    put(-1, 1007);
                    put(-2, 1009);
                    put(-3, 1005);
                }
            };

            desc = ConstCode.SdkResCode.desc(res);
            code = codes.get(res, 1003);

        } else {

            desc = ConstCode.SrvResCode.desc(res);
            code = 4000;
        }

        return new Error(code, desc);
    }

    /**
     * Binds the logged-in user to the core with a token type and a TokenProvider, and unbinds on
     * close; anonymous users skip both steps.
     */
    public static final class AutonomousMode implements Mode {

        /**
         * Token type values passed unchanged to YYServiceCore.bind.
         */
        public static final int NEW_UDB_TOKEN = 0;
        public static final int THIRD_USER_TOKEN = 1;
        public static final int YY_UDB_TOKEN = 2;

        private final int tokenType;
        /**
         * Not final: the single-argument constructor leaves it unset and setTokenProvider can
         * replace it. It is read each time the core asks for a token, so a later change takes
         * effect on the next request.
         */
        private TokenProvider tokenProvider;

        public AutonomousMode(int tokenType) {

            this.tokenType = tokenType;
        }

        public AutonomousMode(int tokenType, TokenProvider tokenProvider) {

            this.tokenProvider = tokenProvider;
            this.tokenType = tokenType;
        }

        @Override
        public void performOpening(@NonNull final User me, @NonNull final RichCompletion completion) {

            // Anonymous users succeed immediately without binding, so no token is ever requested
            // for them.
            if (me.isAnonymous()) {
                CompletionUtils.dispatchSuccess(completion);
                return;
            }

            Log.i(TAG, Trace.once().method("performOpening").msg("bind service start"));
            // Binds by user id and token type; the token is fetched through the provider field
            // only when the core calls getToken.
            YYServiceCore.getInstance().bind(me.getId(), tokenType, new IChannelListener.ITokenProvider() {

                @Override
                public byte[] getToken(long uid) {
                    return tokenProvider.getToken(uid);
                }
            }, new IRPCChannel.RPCCallback<BindTask.ResponseParam>() {

                @Override
                public void onSuccess(int seq, BindTask.ResponseParam res) {
                    Log.i(TAG, Trace.once().method("performOpening").msg("bind service done"));

                    // DONE
                    CompletionUtils.dispatchSuccess(completion);
                }

                @Override
                public void onFail(int seq, int sdkResCode, int serverResCode, Exception e) {
                    Log.i(TAG, Trace.once().method("performOpening").msg("bind service fail"));

                    // FAIL
                    CompletionUtils.dispatchFailure(completion, new Error(sdkResCode, e.getLocalizedMessage()));
                }
            });
        }

        @Override
        public void performClosing() {

            // Mirrors performOpening: anonymous users were never bound, so there is nothing to
            // unbind.
            if (HMR.getMe().isAnonymous()) {
                return;
            }

            Log.i(TAG, Trace.once().method("performClosing").msg("unbind service start"));
            // The unbind result is only logged; closeService returns without waiting for it.
            YYServiceCore.getInstance().unBind(new IRPCChannel.RPCCallback<UnBindTask.ResponseParam>() {
                @Override
                public void onSuccess(int seq, UnBindTask.ResponseParam res) {
                    Log.i(TAG, Trace.once().method("performClosing").msg("unbind service done"));
                }

                @Override
                public void onFail(int seq, int sdkResCode, int serverResCode, Exception e) {
                    Log.i(TAG, Trace.once().method("performClosing").msg("unbind service fail"));
                }
            });
        }

        public TokenProvider getTokenProvider() {
            return tokenProvider;
        }

        public void setTokenProvider(TokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
        }
    }

    /**
     * Leaves session binding out entirely: opening succeeds at once and closing does nothing, so
     * ServiceChannel only manages listeners and RPC traffic.
     */
    public static final class DelegateMode implements Mode {

        @Override
        public void performOpening(@NonNull final User me, @NonNull final RichCompletion completion) {

            CompletionUtils.dispatchSuccess(completion);
        }

        @Override
        public void performClosing() {

        }
    }
}
