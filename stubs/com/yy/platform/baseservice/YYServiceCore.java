// Stand-in for the network-service SDK's client core (com.yy.platform.baseservice.YYServiceCore).
// It talks to the in-process stand-in backend (backend.Backend): bind/unBind with a token,
// rpcCall answered by the backend's service, pushes to the registered listeners, channel status.
// Callbacks run on the core's own background thread; status listeners on their Handler.
package com.yy.platform.baseservice;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTaskV2;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.platform.baseservice.utils.UserGroupTypeString;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

public class YYServiceCore {

    private static volatile YYServiceCore instance;
    private static volatile LogProfile logProfile;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "YYServiceCore");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger seq = new AtomicInteger();
    private final List<IChannelListener.IServiceUnicastNotify> unicastListeners = new CopyOnWriteArrayList<>();
    private final List<IChannelListener.IServiceBroadcastNotify> broadcastListeners = new CopyOnWriteArrayList<>();
    private final List<IChannelListener.IServiceStrGroupBroadcastNotify> strGroupListeners = new CopyOnWriteArrayList<>();
    private final Map<IChannelListener.IChannelStatusNotify, Handler> statusListeners = new LinkedHashMap<>();
    private volatile int status;
    private final Backend.Client connection = new Backend.Client() {
        @Override
        public void onUnicast(String serviceName, String funcName, byte[] data) {
            worker.execute(() -> {
                long uid = Backend.boundUid(this);
                for (IChannelListener.IServiceUnicastNotify l : unicastListeners) {
                    l.onUnicast(uid, serviceName, funcName, "", data);
                }
            });
        }

        @Override
        public void onBroadcast(long fromUid, String serviceName, String funcName, byte[] data) {
            final long s = seq.incrementAndGet();
            worker.execute(() -> {
                for (IChannelListener.IServiceBroadcastNotify l : broadcastListeners) {
                    l.onBroadCast(s, fromUid, 0, serviceName, funcName, "", data);
                }
            });
        }

        @Override
        public void onGroupBroadcast(String group, long fromUid, String serviceName, String funcName, byte[] data) {
            final long s = seq.incrementAndGet();
            worker.execute(() -> {
                for (IChannelListener.IServiceStrGroupBroadcastNotify l : strGroupListeners) {
                    l.onBroadCastFromStrGroup(s, String.valueOf(fromUid), serviceName, funcName, group, data);
                }
            });
        }

        @Override
        public void onStatus(int newStatus) {
            status = newStatus;
            synchronized (statusListeners) {
                for (Map.Entry<IChannelListener.IChannelStatusNotify, Handler> e : statusListeners.entrySet()) {
                    post(e.getKey(), e.getValue(), newStatus);
                }
            }
        }
    };

    private YYServiceCore() {
    }

    public static YYServiceCore getInstance() {
        return instance;
    }

    /** Creates the core once and connects it to the backend; later calls do nothing. */
    public static synchronized void initWithGSLB(Context context, long appId, String area, ServiceProfileFactory factory, Object extra) {
        if (instance != null) {
            return;
        }
        logProfile = factory == null ? null : factory.logProfile();
        YYServiceCore core = new YYServiceCore();
        core.status = Backend.connect(core.connection);
        instance = core;
        log("initWithGSLB appId=" + appId);
    }

    public static void log(String msg) {
        LogProfile profile = logProfile;
        LogProfile.ILog out = profile == null ? null : profile.getLog();
        if (out != null) {
            out.outputLog(msg);
        }
        if (profile == null || profile.isLogCat()) {
            Log.i("YYServiceCore", msg);
        }
    }

    public void registUnicastListener(IChannelListener.IServiceUnicastNotify listener) {
        if (listener != null && !unicastListeners.contains(listener)) {
            unicastListeners.add(listener);
        }
    }

    public void unregistUnicastListener(IChannelListener.IServiceUnicastNotify listener) {
        unicastListeners.remove(listener);
    }

    public void registBroadcastListener(IChannelListener.IServiceBroadcastNotify listener) {
        if (listener != null && !broadcastListeners.contains(listener)) {
            broadcastListeners.add(listener);
        }
    }

    public void registBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify listener) {
        if (listener != null && !strGroupListeners.contains(listener)) {
            strGroupListeners.add(listener);
        }
    }

    public void unregistBroadcastListener(IChannelListener.IServiceBroadcastNotify listener) {
        broadcastListeners.remove(listener);
    }

    public void unregistBroadcastListener(IChannelListener.IServiceStrGroupBroadcastNotify listener) {
        strGroupListeners.remove(listener);
    }

    /** The listener hears the current status at once, then every change, through its handler. */
    public void registChannelStatusListener(IChannelListener.IChannelStatusNotify listener, Handler handler) {
        synchronized (statusListeners) {
            statusListeners.put(listener, handler);
            post(listener, handler, status);
        }
    }

    public void unregistChannelStatusListener(IChannelListener.IChannelStatusNotify listener) {
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }

    public void bind(final long uid, int tokenType, final IChannelListener.ITokenProvider tokenProvider,
                     final IRPCChannel.RPCCallback<BindTask.ResponseParam> callback) {
        final int s = seq.incrementAndGet();
        worker.execute(() -> {
            if (offline(callback, s)) {
                return;
            }
            BindTask.ResponseParam res = new BindTask.ResponseParam();
            try {
                res.mResMsg = Backend.bind(connection, uid, tokenProvider == null ? null : tokenProvider.getToken(uid));
            } catch (Backend.Refusal r) {
                fail(callback, s, 1, r.code, r);
                return;
            }
            log("bind uid=" + uid + " tokenType=" + tokenType);
            callback.onSuccess(s, res);
        });
    }

    public void unBind(final IRPCChannel.RPCCallback<UnBindTask.ResponseParam> callback) {
        final int s = seq.incrementAndGet();
        worker.execute(() -> {
            if (offline(callback, s)) {
                return;
            }
            if (Backend.boundUid(connection) == 0) {
                fail(callback, s, -3, 0, null);
            } else {
                UnBindTask.ResponseParam res = new UnBindTask.ResponseParam();
                res.mResMsg = Backend.unbind(connection);
                callback.onSuccess(s, res);
            }
        });
    }

    public void rpcCall(final RPCTask.RequestParam req, Object option, final IRPCChannel.RPCCallback<RPCTask.ResponseParam> callback) {
        final int s = seq.incrementAndGet();
        worker.execute(() -> {
            if (offline(callback, s)) {
                return;
            }
            RPCTask.ResponseParam res = new RPCTask.ResponseParam();
            try {
                res.mResponseData = Backend.call(Backend.boundUid(connection), req.serviceName, req.funcName, req.data, req.protoType);
            } catch (Backend.Refusal r) {
                fail(callback, s, 1, r.code, r);
                return;
            } catch (RuntimeException e) {
                fail(callback, s, 1, 500, e);
                return;
            }
            callback.onSuccess(s, res);
        });
    }

    public void subscribeStrBroadcast(Set<UserGroupTypeString> groups, IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback) {
        changeGroups(groups, true, callback);
    }

    public void unSubscribeStrBroadcast(Set<UserGroupTypeString> groups, IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback) {
        changeGroups(groups, false, callback);
    }

    private void changeGroups(Set<UserGroupTypeString> groups, final boolean subscribe,
                              final IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam> callback) {
        final Set<String> names = new HashSet<>();
        for (UserGroupTypeString g : groups) {
            names.add(g.group);
        }
        final int s = seq.incrementAndGet();
        worker.execute(() -> {
            if (offline(callback, s)) {
                return;
            }
            if (subscribe) {
                Backend.subscribe(connection, names);
            } else {
                Backend.unsubscribe(connection, names);
            }
            callback.onSuccess(s, new BroadSubOrUnSubTaskV2.ResponseParam());
        });
    }

    private static void post(final IChannelListener.IChannelStatusNotify listener, Handler handler, final int status) {
        Runnable r = () -> listener.onStatus(status);
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }

    /** Fails the call as no-network (-1) when the backend's network is off. */
    private static boolean offline(IRPCChannel.RPCCallback<?> callback, int seq) {
        if (Backend.isNetworkAvailable()) {
            return false;
        }
        fail(callback, seq, -1, 0, null);
        return true;
    }

    private static void fail(IRPCChannel.RPCCallback<?> callback, int seq, int sdkCode, int srvCode, Exception e) {
        if (e == null) {
            e = new Exception(ConstCode.SdkResCode.desc(sdkCode));
        }
        callback.onFail(seq, sdkCode, srvCode, e);
    }
}
