/*
 * Mirrors the current user's conversation table as an in-memory chat list and sends all message
 * storage through DBService actions. Each change builds one action or a DBActions batch and runs
 * it on the database queue. The in-memory list and the listeners are updated only in the success
 * completion, so listeners never hear of a write the database rejected. Chats are matched by
 * target, and stored() maps a caller's Chat onto the in-memory instance so that changes land on
 * the shared object. addOrUpdateMessage is public but not part of the ChatStoreService interface.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.db.DBActions;
import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.chat.store.RemovingClauses;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.service.ChatStoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chats of the signed-in user kept in memory (loaded on open) and in the database; messages only
 * in the database. Listeners and completions are called on the main thread.
 */
public final class ChatStoreServiceImpl implements ServiceProvider.Service, ChatStoreService {

    /**
     * Copy-on-write because completions change it while getChat and getChats iterate it from
     * callers' threads; no uniqueness is enforced except the getChat checks before adding.
     */
    private final List<Chat> chats = new CopyOnWriteArrayList<>();
    private final List<ChatListener> chatListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by chat target, with the null key holding listeners for every chat; it is a plain
     * HashMap, so it is only touched inside the synchronized methods.
     */
    private final Map<Identifiable, List<MessageListener>> messageListeners = new HashMap<>();

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // Opening reads the conversation table through DBService, which must therefore be
        // available.
        return new Class[]{DBService.class, ChatUpgradeService.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
    }

    /**
     * Repairs the tables, then loads the chats.
     */
    @Override
    public void openService(@NonNull final RichCompletion completion) {
        // Results go into a local list and reach chats only after the whole batch succeeds, so a
        // failed load leaves chats untouched.
        final List<Chat> loaded = new ArrayList<>();
        db().execute(new DBActions()
                        .custom(new ActFixConversationsIfNeeded())
                        .queryAll(BeanConversation.class, new DBActions.QueryAcceptor<BeanConversation>() {
                            @Override
                            public void onQueryResults(List<BeanConversation> results) {
                                loaded.addAll(BeanConversation.toConversations(results));
                            }
                        }),
                new RichCompletion().onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Replaces the contents rather than appending, so reopening never
                        // duplicates chats.
                        chats.clear();
                        chats.addAll(loaded);
                        for (ChatListener l : chatListeners) {
                            // Each listener gets its own copy from getChats.
                            l.afterUpdateChats(getChats());
                        }
                        CompletionUtils.dispatchSuccess(completion);
                    }
                }).onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Error error) {
                        CompletionUtils.dispatchFailure(completion, error);
                    }
                }));
    }

    @Override
    public void closeService() {
        // Only memory is cleared: listeners are not told, and the rows stay in the user's
        // database.
        chats.clear();
    }

    @Override
    public List<Chat> getChats() {
        // A snapshot; changing it does not touch the store.
        return new ArrayList<>(chats);
    }

    @Override
    public Chat getChat(Identifiable target) {
        // Linear scan by target equality; returns the first match, or null if there is none.
        for (Chat chat : chats) {
            if (chat.getTarget().equals(target)) {
                return chat;
            }
        }
        return null;
    }

    @Override
    public void createChat(final Identifiable target, final HMR.CompletionArg<Chat> completion) {
        // An existing chat is returned without a database write, but still asynchronously on the
        // main queue, so callers see the same timing either way.
        final Chat existing = getChat(target);
        if (existing != null) {
            DispatchQueue.main.async(new Runnable() {
                @Override
                public void run() {
                    if (completion != null) {
                        completion.onSuccess(existing);
                    }
                }
            });
            return;
        }
        // Built with the current time and an empty set; it enters memory only after the row is
        // written.
        final Chat chat = ChatUtils.newChat(target, null, 0L, null, System.currentTimeMillis(), 0, new HashSet<String>());
        db().execute(new DBActions().createIfNotExists(BeanConversation.fromConversation(chat), null),
                new RichCompletion().onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Memory is checked again because addOrUpdateMessage may have added the
                        // same target while the insert waited on the queue; in that case the
                        // earlier chat is returned and no creation event fires.
                        Chat stored = getChat(target);
                        if (stored == null) {
                            stored = chat;
                            chats.add(chat);
                            for (ChatListener l : chatListeners) {
                                l.afterCreatingChat(chat);
                            }
                        }
                        if (completion != null) {
                            completion.onSuccess(stored);
                        }
                    }
                }).onFailure(failure(completion)));
    }

    @Override
    public void removeChat(Chat chat, final HMR.Completion completion) {
        // When the target is not in memory, stored() falls back to the given chat, so the row is
        // still deleted by its target.
        final Chat stored = stored(chat);
        for (ChatListener l : chatListeners) {
            // Fires before the delete is attempted, even if the delete then fails.
            l.beforeRemovingChat(stored);
        }
        // The row id is the target's string form from IDFactory.
        db().execute(new DBActions().deleteById(BeanConversation.class, IDFactory.makeString(stored.getTarget())),
                new RichCompletion().onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        // Removes by equality with the in-memory instance; listeners then get the
                        // whole new list rather than a removal event.
                        chats.remove(stored);
                        for (ChatListener l : chatListeners) {
                            l.afterUpdateChats(getChats());
                        }
                        succeed(completion);
                    }
                }).onFailure(failure(completion)));
    }

    @Override
    public void resetUnread(Chat chat, final HMR.Completion completion) {
        final Chat stored = stored(chat);
        // Memory is zeroed before the database write and stays zero if the write fails.
        stored.setUnreadNum(0);
        db().execute(new ActResetChatUnreadNum(stored.getTarget()), new RichCompletion().onSuccess(new OnSuccess() {
            @Override
            public void onSuccess() {
                for (ChatListener l : chatListeners) {
                    l.afterUpdateChat(stored);
                }
                succeed(completion);
            }
        }).onFailure(failure(completion)));
    }

    @Override
    public void fetchMessages(Chat chat, FetchingClauses clauses, final HMR.CompletionArg<List<Message>> completion) {
        // The action keeps its rows in a field, which is read only after it has run successfully.
        final ActFetchMessages action = new ActFetchMessages(chat, clauses);
        db().execute(action, new RichCompletion().onSuccess(new OnSuccess() {
            @Override
            public void onSuccess() {
                if (completion != null) {
                    completion.onSuccess(action.results);
                }
            }
        }).onFailure(failure(completion)));
    }

    /**
     * Marks the messages deleted and recomputes the chat's latest message.
     */
    @Override
    public void removeMessages(Chat chat, RemovingClauses clauses, final HMR.Completion completion) {
        final Chat stored = stored(chat);
        // With both messages and uuids null, the whole chat is cleared, and afterClearMessages
        // fires after success instead of any per-message event.
        final boolean clearAll = clauses.messages == null && clauses.uuids == null;
        // Only an explicit message list gets a before event, given as a copy so listeners cannot
        // alter the clauses; removal by uuids alone has no before event.
        if (clauses.messages != null) {
            for (MessageListener l : messageListenersOf(stored)) {
                l.beforeRemovingMessages(stored, new ArrayList<>(clauses.messages));
            }
        }
        // Both actions run in one batch, in order, so the latest message is recomputed after the
        // removal.
        db().execute(new DBActions()
                        .custom(new ActRemoveMessages(stored, clauses))
                        .custom(new ActUpdateChatLatestMsg(stored)),
                new RichCompletion().onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        if (clearAll) {
                            for (MessageListener l : messageListenersOf(stored)) {
                                l.afterClearMessages(stored);
                            }
                        }
                        for (ChatListener l : chatListeners) {
                            l.afterUpdateChat(stored);
                        }
                        succeed(completion);
                    }
                }).onFailure(failure(completion)));
    }

    /**
     * Stores a sent or received message in the chat of its other party (made if needed): a new
     * message raises the unread count unless I sent it, and becomes the chat's latest.
     */
    public void addOrUpdateMessage(final Message message, final RichCompletion completion) {
        // The chat is keyed by the other party: with me = 1, a message from 1 to 2 and one from 2
        // to 1 both go to chat 2.
        final Identifiable target = HMR.isMe(message.getSender()) ? message.getReceiver() : message.getSender();
        Chat stored = getChat(target);
        final boolean created = stored == null;
        // A missing chat joins memory at once, before the database write, so another message for
        // the same target finds it and does not create it twice.
        if (created) {
            stored = ChatUtils.newChat(target, null, 0L, null, message.getTimestamp(), 0, new HashSet<String>());
            chats.add(stored);
        }
        final Chat chat = stored;
        // One-element array so the callback, running inside the batch, can pass isAdd on to the
        // success completion.
        final boolean[] added = new boolean[1];
        DBActions actions = new DBActions();
        if (created) {
            // The conversation row goes into the same batch, ahead of the message, and only for a
            // chat made here.
            actions.createIfNotExists(BeanConversation.fromConversation(chat), null);
        }
        actions.custom(new ActAddOrUpdateMessage(chat, message, new ActAddOrUpdateMessage.Callback() {
            @Override
            public void afterSaved(boolean isAdd) {
                added[0] = isAdd;
                // Unread rises only when a message is inserted, never on an update, and never for
                // my own messages; it happens before ActUpdateChatLatestMsg runs.
                if (isAdd && !HMR.isMe(message.getSender())) {
                    chat.setUnreadNum(chat.getUnreadNum() + 1);
                }
            }
        })).custom(new ActUpdateChatLatestMsg(chat));
        db().execute(actions, new RichCompletion().onSuccess(new OnSuccess() {
            @Override
            public void onSuccess() {
                for (ChatListener l : chatListeners) {
                    // For a new chat, each listener gets afterCreatingChat before afterUpdateChat.
                    if (created) {
                        l.afterCreatingChat(chat);
                    }
                    l.afterUpdateChat(chat);
                }
                for (MessageListener l : messageListenersOf(chat)) {
                    // Stays false if the callback never ran, in which case an update event is
                    // sent.
                    if (added[0]) {
                        l.afterAddingMessage(chat, message);
                    } else {
                        l.afterUpdateMessage(chat, message);
                    }
                }
                CompletionUtils.dispatchSuccess(completion);
            }
        }).onFailure(new OnFailure() {
            @Override
            public void onFailure(Error error) {
                CompletionUtils.dispatchFailure(completion, error);
            }
        }));
    }

    @Override
    public void addChatListener(ChatListener listener) {
        chatListeners.add(listener);
    }

    @Override
    public void removeChatListener(ChatListener listener) {
        chatListeners.remove(listener);
    }

    @Override
    public synchronized void addMessageListener(Chat chat, MessageListener listener) {
        // A null chat registers the listener for every chat under the null key.
        Identifiable key = chat == null ? null : chat.getTarget();
        List<MessageListener> list = messageListeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            messageListeners.put(key, list);
        }
        // Duplicates are kept, so a listener added twice is called twice.
        list.add(listener);
    }

    @Override
    public synchronized void removeMessageListener(Chat chat, MessageListener listener) {
        List<MessageListener> list = messageListeners.get(chat == null ? null : chat.getTarget());
        if (list != null) {
            // Removes one occurrence; an emptied list stays in the map.
            list.remove(listener);
        }
    }

    /**
     * Listeners of the chat, then those of every chat.
     */
    private synchronized List<MessageListener> messageListenersOf(Chat chat) {
        // A fresh list built under the lock, so callers iterate it without holding the lock; a
        // listener registered both for this chat and for all chats appears twice.
        List<MessageListener> result = new ArrayList<>();
        if (messageListeners.containsKey(chat.getTarget())) {
            result.addAll(messageListeners.get(chat.getTarget()));
        }
        if (messageListeners.containsKey(null)) {
            result.addAll(messageListeners.get(null));
        }
        return result;
    }

    private Chat stored(Chat chat) {
        // The in-memory instance for the chat's target, or the argument itself when memory has
        // none.
        Chat stored = getChat(chat.getTarget());
        return stored == null ? chat : stored;
    }

    private static DBService db() {
        // Looked up on every call, so it follows whatever provider HMR holds at that moment.
        return HMR.getService(DBService.class);
    }

    private static void succeed(HMR.Completion completion) {
        // Calls the completion directly, with no extra dispatch.
        if (completion != null) {
            completion.onSuccess();
        }
    }

    /**
     * Two overloads because HMR.Completion and HMR.CompletionArg share no type; both ignore a null
     * completion.
     */
    private static OnFailure failure(final HMR.Completion completion) {
        return new OnFailure() {
            @Override
            public void onFailure(Error error) {
                if (completion != null) {
                    completion.onFailed(error);
                }
            }
        };
    }

    private static OnFailure failure(final HMR.CompletionArg<?> completion) {
        return new OnFailure() {
            @Override
            public void onFailure(Error error) {
                if (completion != null) {
                    completion.onFailed(error);
                }
            }
        };
    }
}
