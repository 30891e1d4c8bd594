/*
 * Marker state with no data, stored by StateFactory under its own name.
 */
package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * A message just made, not yet sent.
 */
public final class Init extends Message.State {
    @Override
    public String toString() {
        return "Init";
    }
}
