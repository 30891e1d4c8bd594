/*
 * Holds the SDK's whole lifecycle as static state that every service reads. init builds a
 * ServiceProvider holding the registered channel, the database service and both modules' services.
 * open and close change state at once on the caller's thread and queue the real work on the main
 * dispatch queue, where the provider opens or closes every service. The current user is set before
 * services open, so they can read it while opening, and it is cleared again on close or on a
 * failed open. Services reach each other through getService.
 */
package com.syroren.im;

import android.content.Context;

import com.syroren.im._internals.DBServiceImpl;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.SPChatStoreModuleLoader;
import com.syroren.im._internals.SPCoreModuleLoader;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.db.DBService;
import com.syroren.im.model.auth.TokenProvider;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.yy.yylogger.Logger;

/**
 * The SDK's facade: register a channel, init once, then open for a user and close again.
 * Completions run on the main thread.
 */
public final class HMR {

    public enum State {
        Unavailable,
        Closed,
        Opening,
        Opened,
        Closing
    }

    public interface Completion {
        void onSuccess();

        void onFailed(Error error);
    }

    public interface CompletionArg<T> {
        void onSuccess(T result);

        void onFailed(Error error);
    }

    private static final String TAG = "HMR";

    /**
     * Read in init, where it is registered only when non-null, and in open, where a ServiceChannel
     * in AutonomousMode receives the token provider.
     */
    private static Channel channel;
    /**
     * Null until the first init, so getService returns null before then.
     */
    private static ServiceProvider provider;
    /**
     * Volatile because it is written on the caller's thread and on the main queue, and read from
     * any thread.
     */
    private static volatile State state = State.Unavailable;
    /**
     * Set by open before any service opens and cleared on close and on a failed open;
     * DBServiceImpl reads it to pick the database file.
     */
    private static volatile User me;

    private HMR() {
    }

    /**
     * The channel to use; must be registered before init.
     */
    public static void registerChannel(Channel channel) {
        HMR.channel = channel;
    }

    /**
     * Sets the SDK up: logger, services of both modules and the database service, all inited.
     * Ignored unless the SDK is closed (or not yet set up).
     */
    public static void init(Context context, long appId) {
        // Closed also passes, so a re-init after close builds a new provider and replaces the old
        // one.
        if (state != State.Unavailable && state != State.Closed) {
            Log.w(TAG, Trace.once().method("init").info("ignored, state", state));
            return;
        }
        HMRContext.init(context, appId);
        Logger.init(appId, context);

        // Channel and DBService are registered before the module loaders run because services such
        // as ChatStoreServiceImpl and BlacklistServiceImpl list them as dependencies.
        ServiceProvider sp = new ServiceProvider();
        if (channel != null) {
            sp.register(Channel.class, channel);
        }
        sp.register(DBService.class, new DBServiceImpl());
        // Assigned before modules load and services init, so getService already works inside
        // initService.
        provider = sp;
        sp.loadModule(new SPCoreModuleLoader());
        sp.loadModule(new SPChatStoreModuleLoader());
        sp.initServices();
        // Closed here means ready to open.
        state = State.Closed;
    }

    /**
     * Opens the SDK for user uid in region "area/type/name". The token provider, when given,
     * is what the channel's AutonomousMode binds with.
     */
    public static void open(final long uid, String region, String extra, TokenProvider tokenProvider,
                            final Completion completion) {
        Log.i(TAG, Trace.once().method("open").info("uid", uid).info("region", region).info("extra", extra));
        // Only Closed may open: before init (Unavailable) or while Opening, Opened or Closing, the
        // call fails with 1005.
        if (state != State.Closed) {
            fail(completion, new Error(1005, "Cannot open in state " + state));
            return;
        }
        // For example, "a/b/c" parses, while "a/b" or "a//c" give null and fail with 1002 before
        // any state changes.
        HMRContext.Region parsed = HMRContext.Region.make(region);
        if (parsed == null) {
            fail(completion, new Error(1002, "Bad region: " + region));
            return;
        }
        // Stored before opening and not reset on close or on a failed open.
        HMRContext.region = parsed;
        if (tokenProvider != null && channel instanceof ServiceChannel
                && ((ServiceChannel) channel).getMode() instanceof ServiceChannel.AutonomousMode) {
            ((ServiceChannel.AutonomousMode) ((ServiceChannel) channel).getMode()).setTokenProvider(tokenProvider);
        }
        // me and Opening are set synchronously, so services opening on the main queue can use
        // getMe and isMe, and a second open call sees Opening and fails.
        me = new User(uid);
        state = State.Opening;
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                // openServices reports one result for all services; on failure the state goes back
                // to Closed, so open can be retried.
                provider.openServices(new RichCompletion()
                        .onSuccess(new OnSuccess() {
                            @Override
                            public void onSuccess() {
                                state = State.Opened;
                                Log.i(TAG, Trace.once().method("open").msg("opened").info("uid", uid));
                                if (completion != null) {
                                    completion.onSuccess();
                                }
                            }
                        })
                        .onFailure(new OnFailure() {
                            @Override
                            public void onFailure(Error error) {
                                me = null;
                                state = State.Closed;
                                if (completion != null) {
                                    completion.onFailed(error);
                                }
                            }
                        }));
            }
        });
    }

    /**
     * Closes the services of the opened SDK, in reverse order of opening.
     */
    public static void close(final Completion completion) {
        // Only an Opened SDK closes; a call while Opening, or a second close, fails with 1005.
        if (state != State.Opened) {
            fail(completion, new Error(1005, "Cannot close in state " + state));
            return;
        }
        state = State.Closing;
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                // closeServices takes no completion, so the state becomes Closed as soon as it
                // returns; DBServiceImpl finishes closing later on its own queue, after the
                // actions queued before it.
                provider.closeServices();
                me = null;
                state = State.Closed;
                Log.i(TAG, Trace.once().method("close").msg("closed"));
                if (completion != null) {
                    completion.onSuccess();
                }
            }
        });
    }

    public static State getState() {
        return state;
    }

    /**
     * The user the SDK is open for, null when closed.
     */
    public static User getMe() {
        return me;
    }

    public static boolean isMe(Identifiable id) {
        // Read once into a local so a concurrent close cannot null it between the check and
        // equals.
        User current = me;
        return current != null && current.equals(id);
    }

    public static <T> T getService(Class<T> serviceClass) {
        ServiceProvider sp = provider;
        // Null before init; after that, whatever the provider holds for the class.
        return sp == null ? null : sp.get(serviceClass);
    }

    public static String getVersion() {
        return "1.0.0";
    }

    private static void fail(final Completion completion, final Error error) {
        // Every failure is logged, even without a completion, and is delivered on the main queue
        // rather than inside the caller's open or close.
        Log.e(TAG, error, Trace.once().method("fail"));
        if (completion == null) {
            return;
        }
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                completion.onFailed(error);
            }
        });
    }
}
