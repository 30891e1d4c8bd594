/*
 * Passes the success or failure handler of a RichCompletion to DispatchQueue.main.async. The
 * callers of dispatchSuccess and dispatchFailure never run the handler themselves.
 */
package com.syroren.im.model.completion;

import com.syroren.im.Error;
import com.syroren.im._internals.shared.DispatchQueue;

/**
 * Runs a completion's handler on the main queue. A null completion is ignored.
 */
public final class CompletionUtils {

    private CompletionUtils() {
    }

    public static void dispatchSuccess(final RichCompletion completion) {
        // A completion without the matching handler is skipped before anything is queued.
        if (completion == null || completion.successHandler == null) {
            return;
        }
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                completion.successHandler.onSuccess();
            }
        });
    }

    public static void dispatchFailure(final RichCompletion completion, final Error error) {
        if (completion == null || completion.failureHandler == null) {
            return;
        }
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                // The error is passed on exactly as given, null included.
                completion.failureHandler.onFailure(error);
            }
        });
    }
}
