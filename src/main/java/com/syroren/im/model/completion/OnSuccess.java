/*
 * Callback with no argument for a successful operation; it is set through
 * RichCompletion.onSuccess.
 */
package com.syroren.im.model.completion;

public interface OnSuccess {
    void onSuccess();
}
