/*
 * Holds up to two handlers. Each setter overwrites its handler and returns this, and the fields
 * are package-private so that CompletionUtils can read them.
 */
package com.syroren.im.model.completion;

/**
 * Completion with chained handlers; either may be left unset. Dispatched by CompletionUtils.
 */
public final class RichCompletion {

    OnSuccess successHandler;
    OnFailure failureHandler;

    public RichCompletion onSuccess(OnSuccess handler) {
        this.successHandler = handler;
        return this;
    }

    public RichCompletion onFailure(OnFailure handler) {
        this.failureHandler = handler;
        return this;
    }
}
