/*
 * Contract for sending messages and watching them. Message listeners are scoped to a target and
 * hear about each send and receive, both before and after, plus revokes. State listeners are
 * scoped to one message.
 */
package com.syroren.im.service;

import com.syroren.im.HMR;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.Identifiable;

/**
 * Sends and receives messages.
 */
public interface ChatService {

    interface MessageListener {
        void beforeSendingMessage(Message message);

        void afterSendingMessage(Message message);

        void beforeReceivingMessage(Message message);

        void afterReceivingMessage(Message message);

        void onRevokeMessage(Message message);
    }

    interface StateListener {
        /**
         * The new state arrives as its own argument, next to the message.
         */
        void onUpdateMessageState(Message message, Message.State state);
    }

    /**
     * Reports the outcome through an HMR.Completion, not a return value.
     */
    void send(Message message, HMR.Completion completion);

    /**
     * A null target listens to the messages of every target.
     */
    void addMessageListener(Identifiable target, MessageListener listener);

    void removeMessageListener(Identifiable target, MessageListener listener);

    void addStateListener(Message message, StateListener listener);

    /**
     * A null message removes the listener from every message.
     */
    void removeStateListener(Message message, StateListener listener);
}
