/*
 * Contract of the local chat store. It lists and creates chats, fetches and removes their messages
 * using FetchingClauses and RemovingClauses, and notifies chat and message listeners of each
 * change. Every operation reports through an HMR completion, except the synchronous getChats and
 * getChat.
 */
package com.syroren.im.service;

import com.syroren.im.HMR;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.chat.store.RemovingClauses;
import com.syroren.im.model.id.Identifiable;

import java.util.List;

/**
 * The local store of the signed-in user's chats and their messages. Callbacks run on the main
 * thread; completions may be null.
 */
public interface ChatStoreService {

    interface ChatListener {
        void afterUpdateChats(List<Chat> chats);

        void afterCreatingChat(Chat chat);

        void afterUpdateChat(Chat chat);

        void beforeRemovingChat(Chat chat);
    }

    interface MessageListener {
        void afterAddingMessage(Chat chat, Message message);

        void afterUpdateMessage(Chat chat, Message message);

        /**
         * Gets the whole batch of messages covered by one removal in a single call.
         */
        void beforeRemovingMessages(Chat chat, List<Message> messages);

        void afterClearMessages(Chat chat);
    }

    /**
     * A copy of the chat list, the caller may change it.
     */
    List<Chat> getChats();

    /**
     * Synchronous lookup of an existing chat; chats are made through createChat.
     */
    Chat getChat(Identifiable target);

    void createChat(Identifiable target, HMR.CompletionArg<Chat> completion);

    void removeChat(Chat chat, HMR.Completion completion);

    void resetUnread(Chat chat, HMR.Completion completion);

    /**
     * The newest messages matching the clauses, oldest first.
     */
    void fetchMessages(Chat chat, FetchingClauses clauses, HMR.CompletionArg<List<Message>> completion);

    void removeMessages(Chat chat, RemovingClauses clauses, HMR.Completion completion);

    void addChatListener(ChatListener listener);

    void removeChatListener(ChatListener listener);

    /**
     * A null chat listens to every chat.
     */
    void addMessageListener(Chat chat, MessageListener listener);

    void removeMessageListener(Chat chat, MessageListener listener);
}
