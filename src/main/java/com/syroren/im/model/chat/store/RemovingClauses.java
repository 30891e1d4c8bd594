/*
 * Chooses which messages of a chat to remove by filling the public messages or uuids fields. The
 * setters return this, so calls can be chained.
 */
package com.syroren.im.model.chat.store;

import com.syroren.im.model.chat.Message;

import java.util.Collection;
import java.util.Collections;

/**
 * Which messages of a chat to remove. With neither messages nor uuids set, all of them.
 */
public final class RemovingClauses {

    public Collection<Message> messages;
    public Collection<String> uuids;

    public RemovingClauses setOne(Message message) {
        // Replaces any earlier choice with this one message and clears uuids, so only the message
        // remains chosen.
        this.messages = Collections.singletonList(message);
        this.uuids = null;
        return this;
    }

    public RemovingClauses setClearAll() {
        this.messages = null;
        this.uuids = null;
        return this;
    }

    @Override
    public String toString() {
        return "RemovingClauses{messages=" + messages + ", uuids=" + uuids + "}";
    }
}
