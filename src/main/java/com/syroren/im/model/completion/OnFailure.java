/*
 * Callback that receives the Error of a failed operation; it is set through
 * RichCompletion.onFailure.
 */
package com.syroren.im.model.completion;

import com.syroren.im.Error;

public interface OnFailure {
    void onFailure(Error error);
}
