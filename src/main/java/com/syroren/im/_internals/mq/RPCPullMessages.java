/*
 * Sends the PullMessages request to the backend with the offset given at construction and hands a
 * successful response to the Completion given with it. The IMRPC base drives the call through the
 * overridden methods. The function name, the request fields and the success path are filled in
 * here.
 */
package com.syroren.im._internals.mq;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.Im;

/**
 * PullMessages RPC: the messages the backend holds for me after an offset.
 */
final class RPCPullMessages extends IMRPC<Im.PullMessagesRequest, Im.PullMessagesRequest.Builder, Im.PullMessagesResponse> {

    /**
     * Receives the whole response of a successful pull, unchanged.
     */
    interface Completion {
        void onPulled(Im.PullMessagesResponse response);
    }

    private final long offset;
    private final Completion completion;

    RPCPullMessages(long offset, Completion completion) {
        this.offset = offset;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        // The name of the remote function, as the IMRPC base asks for it.
        return "PullMessages";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.PullMessagesRequest.Builder builder) {
        // Offset is the only request field set.
        builder.setOffset(offset);
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.PullMessagesResponse response) {
        completion.onPulled(response);
    }

    @Override
    public void handleHummerError(@Nullable Im.PullMessagesResponse response, @NonNull Error error) {
    }
}
