/*
 * Builds a SendAppSessionMessage request from a message addressed to an app session. The outcome
 * goes to the completion supplied by the chat service, which ends the send. Success and failure
 * pass through CompletionUtils, and nothing is read from the response.
 */
package com.syroren.im._internals.chatsvc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.Im;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.AppSession;

/**
 * Sends a message to an app session through the SendAppSessionMessage RPC.
 */
public final class RPCSendAppSessionMessage extends IMRPC<Im.SendAppSessionMessageRequest, Im.SendAppSessionMessageRequest.Builder, Im.SendAppSessionMessageResponse> {

    private final Message message;
    private final RichCompletion completion;

    public RPCSendAppSessionMessage(Message message, RichCompletion completion) {
        this.message = message;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "SendAppSessionMessage";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.SendAppSessionMessageRequest.Builder builder) {
        // The receiver must be an AppSession, and any other receiver type throws
        // ClassCastException here. Its id and type fill the app-session fields while toUid stays
        // unset at 0, which is how receive rebuilds an AppSession receiver.
        builder.setMsg(Im.Msg.newBuilder()
                .setUuid(message.getUuid())
                .setTimestamp(message.getTimestamp())
                .setFromUid(message.getSender().getId())
                .setAppSessionId(message.getReceiver().getId())
                .setAppSessionType(((AppSession) message.getReceiver()).getType())
                .setContent(MessageParser.makeContentBytes(message.getContent())));
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.SendAppSessionMessageResponse response) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Im.SendAppSessionMessageResponse response, @NonNull Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
