/*
 * Failure state carrying the error it was built with. StateFactory rebuilds it from the database
 * with a null error.
 */
package com.syroren.im.model.chat.states;

import com.syroren.im.Error;
import com.syroren.im.model.chat.Message;

/**
 * A message that could not be sent. The error is not kept in the database.
 */
public final class Failed extends Message.State {

    public final Error error;

    public Failed(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "Failed{" + error + "}";
    }
}
