/*
 * Converts message states to and from their database names. The round trip keeps only the kind of
 * state: Preparing comes back without its progress and Failed without its error.
 */
package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * Names of the states as stored in the database.
 */
public final class StateFactory {

    private StateFactory() {
    }

    public static Message.State makeState(String string) {
        if ("init".equals(string)) {
            return new Init();
        } else if ("preparing".equals(string)) {
            return new Preparing(null);
        } else if ("archived".equals(string)) {
            return new Archived();
        } else if ("failed".equals(string)) {
            return new Failed(null);
        }
        // An unknown name or null gives null.
        return null;
    }

    public static String makeString(Message.State state) {
        if (state instanceof Init) {
            return "init";
        } else if (state instanceof Preparing) {
            return "preparing";
        } else if (state instanceof Archived) {
            return "archived";
        } else if (state instanceof Failed) {
            return "failed";
        }
        // An unknown state or null gives "".
        return "";
    }
}
