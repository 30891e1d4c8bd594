/*
 * Marker state with no data; StateFactory stores it by its class alone.
 */
package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * A message that was sent or received.
 */
public final class Archived extends Message.State {
    @Override
    public String toString() {
        return "Archived";
    }
}
