/*
 * Reads the blacklist from the backend over the channel on every request, with no local copy, and
 * turns backend pushes into listener events. The notification handler is added to the channel on
 * open and removed on close. It keeps only pushes with the matching service and function names,
 * parses them as BlacklistNotify and passes them to onBlacklistChanged. isBlocked is a full
 * listBlacklist followed by a contains check.
 */
package com.syroren.im._internals.blacklist;

import android.support.annotation.NonNull;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;
import com.syroren.im.service.BlacklistService;
import com.syroren.im.service.Channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The users I have blocked, as the backend keeps them; listeners hear the backend's blacklist
 * pushes about me.
 */
public final class BlacklistServiceImpl implements ServiceProvider.Service, BlacklistService {

    /**
     * Pushes from any other service or function are ignored by the handler.
     */
    private static final String PushService = "cim.proto.ProxyService";
    private static final String OnBlacklist = "OnBlacklist";

    private final List<BlacklistListener> listeners = new CopyOnWriteArrayList<>();

    private final Channel.NotificationHandler notificationHandler = new Channel.NotificationHandler() {
        @Override
        public void onNotify(String serviceName, String functionName, byte[] data) {
            if (!PushService.equals(serviceName) || !OnBlacklist.equals(functionName)) {
                return;
            }
            try {
                // A push that fails to parse is logged and dropped, so listeners hear nothing for
                // it.
                onBlacklistChanged(Im.BlacklistNotify.parseFrom(data));
            } catch (InvalidProtocolBufferException e) {
                Log.e("BlacklistService", Trace.once().method("onNotify").info("error", e.getMessage()));
            }
        }
    };

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{Channel.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        // Registers without waiting on the channel and reports success at once.
        HMR.getService(Channel.class).addNotificationHandler(notificationHandler);
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
        HMR.getService(Channel.class).removeNotificationHandler(notificationHandler);
    }

    @Override
    public void addListener(BlacklistListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(BlacklistListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void listBlacklist(final HMR.CompletionArg<List<User>> completion) {
        // Each call is a new request; nothing is cached between calls.
        HMR.getService(Channel.class).run(new RPCListBlacklist(completion));
    }

    @Override
    public void isBlocked(final User user, final HMR.CompletionArg<Boolean> completion) {
        listBlacklist(new HMR.CompletionArg<List<User>>() {
            @Override
            public void onSuccess(List<User> blacklist) {
                // Checks the freshly fetched list with contains, which relies on User.equals.
                completion.onSuccess(blacklist.contains(user));
            }

            @Override
            public void onFailed(Error error) {
                completion.onFailed(error);
            }
        });
    }

    private void onBlacklistChanged(final Im.BlacklistNotify notify) {
        final User owner = new User(notify.getOwner());
        final User target = new User(notify.getTarget());
        final boolean mine = HMR.isMe(owner);
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                for (BlacklistListener l : listeners) {
                    if (mine) {
                        if (notify.getBlocked()) {
                            l.onBlockUser(target);
                        } else {
                            l.onUnblockUser(target);
                        }
                    } else if (HMR.isMe(target)) {
                        if (notify.getBlocked()) {
                            l.onBlockedByUser(owner);
                        } else {
                            l.onUnblockedByUser(owner);
                        }
                    }
                }
            }
        });
        // Only a change to my own blacklist triggers a refetch for onUpdateBlacklist; being
        // blocked by others does not.
        if (!mine) {
            return;
        }
        listBlacklist(new HMR.CompletionArg<List<User>>() {
            @Override
            public void onSuccess(List<User> blacklist) {
                // Called on whatever thread the list completion uses; it is not posted to the main
                // queue here as the events above are.
                for (BlacklistListener l : listeners) {
                    l.onUpdateBlacklist(blacklist);
                }
            }

            @Override
            public void onFailed(Error error) {
                // A failed refetch is only logged; listeners have already had the block or unblock
                // event.
                Log.e("BlacklistService", error, Trace.once().method("onBlacklistChanged"));
            }
        });
    }
}
