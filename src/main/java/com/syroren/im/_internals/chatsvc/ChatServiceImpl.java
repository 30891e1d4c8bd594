/*
 * Sends and receives chat messages and keeps the store and listeners in step. A send runs the
 * beforeSending listeners, sets Preparing, stores the message and uploads its files. It then runs
 * the RPC of the first sending extension that returns one, sets Archived or Failed, and stores the
 * message again. Only then are the afterSending listeners and the completion called. Received
 * messages come from the Channel push handler (source null) or from MQServiceImpl pulls (source
 * set). receive drops duplicates using an in-memory set plus a persisted set of pushed uuids,
 * parses with the first parser extension that succeeds, and stores the result.
 */
package com.syroren.im._internals.chatsvc;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.ChatStoreServiceImpl;
import com.syroren.im._internals.PrefStorage;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.mq.Source;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.services.upload.UploadServiceImp;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Failed;
import com.syroren.im.model.chat.states.Preparing;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.ChatStoreService;
import com.syroren.im.service.UploadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends messages through the registered sending extension's RPC, receives pushed and pulled ones
 * through the parser extensions, and keeps both in the chat store.
 */
public final class ChatServiceImpl implements ServiceProvider.Service, ChatService {

    private static final String TAG = "ChatServiceImpl";

    /**
     * finishSending runs only when the RPC returned here calls the completion it was given.
     * Returning null passes the message on to the next extension.
     */
    public interface SendingExtension {
        Channel.RPC makeSendingRPC(Message message, RichCompletion completion);
    }

    /**
     * Extensions are tried in registration order until one returns a non-null Message. receive
     * only uses the Im.Msg variant.
     */
    public interface ParserExtension {
        Message parseMessage(Im.Msg originalMsg, Source source);

        Message parseMessage(String messageId, String cid, byte[] payload);
    }

    /**
     * Only notifications for this service and function are taken as pushed messages;
     * notificationHandler ignores all others.
     */
    private static final String PushService = "cim.proto.ProxyService";
    private static final String OnMessage = "OnMessage";
    // uuids received by push and not pulled yet, kept per user so that a pull, even after
    // reopening, skips them; a pull returns every message once, so each entry leaves at its pull
    private static final String PushedUuidsKey = "chat_pushed_uuids";

    /**
     * These lists are static, so extensions registered before any instance exists still apply.
     * Both are guarded by the class monitor, which the static synchronized register methods and
     * copyOf share.
     */
    private static final List<SendingExtension> sendingExtensions = new ArrayList<>();
    private static final List<ParserExtension> parserExtensions = new ArrayList<>();

    /**
     * Keyed by target, with the null key holding listeners for every target. Guarded by this
     * instance's monitor.
     */
    private final Map<Identifiable, List<MessageListener>> messageListeners = new HashMap<>();
    /**
     * Keyed by Message, so lookups depend on Message equality. It is read in updateState and
     * changed by add/removeStateListener, all under this instance's monitor.
     */
    private final Map<Message, List<StateListener>> stateListeners = new HashMap<>();
    // uuids received while open for this user, so a message both pushed and pulled is handled once
    private final Set<String> receivedUuids = new HashSet<>();
    /**
     * The user that receivedUuids was collected for. It is read and changed only while holding the
     * receivedUuids lock.
     */
    private User receivingFor;

    /**
     * Registered in openService and removed in closeService, so pushes are taken only while the
     * service is open. A payload that does not parse as Im.Msg is logged and dropped.
     */
    private final Channel.NotificationHandler notificationHandler = new Channel.NotificationHandler() {
        @Override
        public void onNotify(String serviceName, String functionName, byte[] data) {
            if (!PushService.equals(serviceName) || !OnMessage.equals(functionName)) {
                return;
            }
            try {
                receive(Im.Msg.parseFrom(data), null);
            } catch (InvalidProtocolBufferException e) {
                Log.e(TAG, Trace.once().method("onNotify").info("error", e.getMessage()));
            }
        }
    };

    /**
     * Registering again an extension of the same class replaces it.
     */
    public static synchronized void registerSendingExtension(SendingExtension extension) {
        replaceOrAdd(sendingExtensions, extension);
    }

    public static synchronized void registerParserExtension(ParserExtension extension) {
        replaceOrAdd(parserExtensions, extension);
    }

    /**
     * Matches on the exact runtime class, so a subclass instance is added as a new entry. A
     * replacement keeps the old position, and with it its turn when extensions are tried in order.
     */
    private static <E> void replaceOrAdd(List<E> list, E extension) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClass() == extension.getClass()) {
                list.set(i, extension);
                return;
            }
        }
        list.add(extension);
    }

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{Channel.class, ChatStoreService.class, PrefStorage.class};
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
        // This uses the same lock as receive, so a change of user and the duplicate check never
        // interleave. The set is emptied only when the signed-in user changed, so reopening for
        // the same user keeps it.
        synchronized (receivedUuids) {
            if (!HMR.isMe(receivingFor)) {
                receivedUuids.clear();
                receivingFor = HMR.getMe();
            }
        }
        // Pushes start arriving from here on. Success is reported at once, without waiting for
        // anything.
        HMR.getService(Channel.class).addNotificationHandler(notificationHandler);
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
        HMR.getService(Channel.class).removeNotificationHandler(notificationHandler);
    }

    /**
     * Preparing (files uploaded first), then the RPC of the first sending extension that makes
     * one; Archived or Failed when it answers. The message is stored at both ends.
     */
    @Override
    public void send(final Message message, final HMR.Completion completion) {
        // Listeners of the receiver plus the catch-all ones run synchronously on the caller's
        // thread, before any state change.
        for (MessageListener l : messageListenersOf(message.getReceiver())) {
            l.beforeSendingMessage(message);
        }
        // The message is stored in Preparing before the upload, so the store holds it even if the
        // upload or the RPC fails later. The null completion means nothing waits for this write.
        updateState(message, new Preparing(new Preparing.ScalarProgress(0)));
        store().addOrUpdateMessage(message, null);
        UploadServiceImp uploader = (UploadServiceImp) HMR.getService(UploadService.class);
        uploader.upload(message.getContent(), new UploadServiceImp.ProgressListener() {
            @Override
            public void onProgress(final float value) {
                DispatchQueue.main.async(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is posted to the main queue and may arrive after the send has
                        // ended. This check stops a late value from turning an Archived or Failed
                        // message back into Preparing.
                        if (message.getState() instanceof Preparing) {
                            updateState(message, new Preparing(new Preparing.ScalarProgress(value)));
                        }
                    }
                });
            }
        }, new RichCompletion().onSuccess(new OnSuccess() {
            @Override
            public void onSuccess() {
                runSendingRPC(message, completion);
            }
        }).onFailure(new OnFailure() {
            @Override
            public void onFailure(Error error) {
                // An upload failure skips the RPC entirely and ends the send as Failed with the
                // upload's error.
                finishSending(message, error, completion);
            }
        }));
    }

    private void runSendingRPC(final Message message, final HMR.Completion completion) {
        // Every extension asked receives this same completion. Whichever one's RPC is run ends the
        // send by calling it.
        RichCompletion done = new RichCompletion().onSuccess(new OnSuccess() {
            @Override
            public void onSuccess() {
                finishSending(message, null, completion);
            }
        }).onFailure(new OnFailure() {
            @Override
            public void onFailure(Error error) {
                finishSending(message, error, completion);
            }
        });
        Channel.RPC rpc = null;
        // The loop iterates a snapshot, so a registration during it cannot cause a
        // ConcurrentModificationException. The first non-null RPC wins: with extensions [A, B]
        // where A returns null, B's RPC is run.
        for (SendingExtension extension : copyOf(sendingExtensions)) {
            rpc = extension.makeSendingRPC(message, done);
            if (rpc != null) {
                break;
            }
        }
        // When no extension accepted the message, the send fails with code 1002 without contacting
        // the channel.
        if (rpc == null) {
            finishSending(message, new Error(1002, "No RPC sends to " + message.getReceiver()), completion);
            return;
        }
        HMR.getService(Channel.class).run(rpc);
    }

    private void finishSending(final Message message, final Error error, final HMR.Completion completion) {
        // The state changes, and its listeners are notified, before the store write. Message
        // listeners and the completion wait for that write.
        updateState(message, error == null ? new Archived() : new Failed(error));
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : messageListenersOf(message.getReceiver())) {
                    l.afterSendingMessage(message);
                }
                if (completion == null) {
                    return;
                }
                if (error == null) {
                    completion.onSuccess();
                } else {
                    completion.onFailed(error);
                }
            }
        };
        // finish runs whether the store write succeeds or fails. The caller's completion therefore
        // reports the send outcome, never the store error, and always comes after the write has
        // answered.
        store().addOrUpdateMessage(message, new RichCompletion().onSuccess(new OnSuccess() {
            @Override
            public void onSuccess() {
                finish.run();
            }
        }).onFailure(new OnFailure() {
            @Override
            public void onFailure(Error storeError) {
                finish.run();
            }
        }));
    }

    /**
     * A pushed (source null) or pulled message: parsed by the parser extensions, told to the
     * message listeners and stored. A uuid already received is skipped.
     */
    public void receive(Im.Msg msg, Source source) {
        // Trace for a uuid u. A push of a new u adds it to both sets and is handled. A later pull
        // of u finds it in the pushed set, removes it and is skipped. Pushing u again is skipped
        // because it is no longer fresh. A pull of a uuid that was never pushed or received is
        // handled.
        synchronized (receivedUuids) {
            // Nothing is accepted until openService has bound receivedUuids to the current user.
            if (!HMR.isMe(receivingFor)) {
                return;
            }
            boolean fresh = receivedUuids.add(msg.getUuid());
            Set<String> pushed = pushedUuids();
            // Only a pull removes an entry, and a push adds one only when fresh. Each uuid
            // therefore stays in the persisted set from its first push until the pull that brings
            // it.
            boolean pushedBefore = source != null && pushed.remove(msg.getUuid());
            if (source == null && fresh) {
                pushed.add(msg.getUuid());
            }
            // Written back on every call, even when unchanged. This happens under the lock, so
            // concurrent receives cannot overwrite each other's edits.
            savePushedUuids(pushed);
            if (!fresh || pushedBefore) {
                return;
            }
        }
        // Parsing runs outside the lock. A message that every extension rejects is logged and
        // dropped, but its uuid stays recorded as received.
        Message parsed = null;
        for (ParserExtension extension : copyOf(parserExtensions)) {
            parsed = extension.parseMessage(msg, source);
            if (parsed != null) {
                break;
            }
        }
        if (parsed == null) {
            Log.w(TAG, Trace.once().method("receive").msg("not parsed").info("uuid", msg.getUuid()).info("source", source));
            return;
        }
        final Message message = parsed;
        message.setUuid(msg.getUuid());
        // A zero uid marks that side as the app session. A message from a user to an app session
        // thus gets a User sender and an AppSession receiver built from the same app-session
        // fields.
        message.setSender(msg.getFromUid() == 0
                ? new AppSession(msg.getAppSessionType(), msg.getAppSessionId()) : new User(msg.getFromUid()));
        message.setReceiver(msg.getToUid() == 0
                ? new AppSession(msg.getAppSessionType(), msg.getAppSessionId()) : new User(msg.getToUid()));
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                // Received messages go to the listeners of their sender plus the catch-all ones.
                // afterReceivingMessage runs only when the store write succeeds.
                final List<MessageListener> listeners = messageListenersOf(message.getSender());
                for (MessageListener l : listeners) {
                    l.beforeReceivingMessage(message);
                }
                store().addOrUpdateMessage(message, new RichCompletion().onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        for (MessageListener l : listeners) {
                            l.afterReceivingMessage(message);
                        }
                    }
                }));
            }
        });
    }

    private static Set<String> pushedUuids() {
        Set<String> uuids = PrefStorage.storage().execute(new PrefStorage.Query<Set<String>>() {
            @Override
            public Set<String> run(SharedPreferences pref) {
                // The set is copied because the one SharedPreferences returns must not be changed,
                // while callers here edit it and save it back.
                return new HashSet<>(pref.getStringSet(PushedUuidsKey, new HashSet<String>()));
            }
        });
        // A null result from the storage is read as no pushed uuids.
        return uuids == null ? new HashSet<String>() : uuids;
    }

    private static void savePushedUuids(final Set<String> uuids) {
        PrefStorage.storage().execute(new PrefStorage.Edit() {
            @Override
            public void run(SharedPreferences.Editor pref) {
                pref.putStringSet(PushedUuidsKey, uuids);
            }
        });
    }

    /**
     * The state is set at once on the calling thread. Listeners are copied under the lock and
     * called later on the main queue, so a listener added after this call does not see this
     * change.
     */
    private void updateState(final Message message, final Message.State state) {
        message.setState(state);
        final List<StateListener> listeners;
        synchronized (this) {
            listeners = stateListeners.containsKey(message)
                    ? new ArrayList<>(stateListeners.get(message)) : new ArrayList<StateListener>();
        }
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                for (StateListener l : listeners) {
                    l.onUpdateMessageState(message, state);
                }
            }
        });
    }

    /**
     * Listeners of the target, then those of every target.
     */
    private synchronized List<MessageListener> messageListenersOf(Identifiable target) {
        // Returns a copy, so callers iterate without holding the lock. For a null target only the
        // catch-all list is returned, and only once.
        List<MessageListener> result = new ArrayList<>();
        if (messageListeners.containsKey(target)) {
            result.addAll(messageListeners.get(target));
        }
        if (target != null && messageListeners.containsKey(null)) {
            result.addAll(messageListeners.get(null));
        }
        return result;
    }

    /**
     * Shares the class monitor with the register methods, so the copy never sees a list in the
     * middle of a change.
     */
    private static synchronized <E> List<E> copyOf(List<E> list) {
        return new ArrayList<>(list);
    }

    /**
     * Casts to ChatStoreServiceImpl, so a different ChatStoreService registration would throw
     * ClassCastException here.
     */
    private static ChatStoreServiceImpl store() {
        return (ChatStoreServiceImpl) HMR.getService(ChatStoreService.class);
    }

    @Override
    public synchronized void addMessageListener(Identifiable target, MessageListener listener) {
        // Adding the same listener twice keeps both entries, so it is called twice;
        // removeMessageListener drops one entry per call.
        List<MessageListener> list = messageListeners.get(target);
        if (list == null) {
            list = new ArrayList<>();
            messageListeners.put(target, list);
        }
        list.add(listener);
    }

    @Override
    public synchronized void removeMessageListener(Identifiable target, MessageListener listener) {
        List<MessageListener> list = messageListeners.get(target);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public synchronized void addStateListener(Message message, StateListener listener) {
        List<StateListener> list = stateListeners.get(message);
        if (list == null) {
            list = new ArrayList<>();
            stateListeners.put(message, list);
        }
        list.add(listener);
    }

    @Override
    public synchronized void removeStateListener(Message message, StateListener listener) {
        // A null message removes the listener from every message's list; otherwise only that
        // message's list changes.
        if (message == null) {
            for (List<StateListener> list : stateListeners.values()) {
                list.remove(listener);
            }
            return;
        }
        List<StateListener> list = stateListeners.get(message);
        if (list != null) {
            list.remove(listener);
        }
    }
}
