/*
 * Builds a SendP2PMessage request from a message to a user and reports the outcome to the
 * completion from the chat service. The response body is not read.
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

/**
 * Sends a message to a user through the SendP2PMessage RPC.
 */
public final class RPCSendMessage extends IMRPC<Im.SendP2PMessageRequest, Im.SendP2PMessageRequest.Builder, Im.SendP2PMessageResponse> {

    private final Message message;
    private final RichCompletion completion;

    public RPCSendMessage(Message message, RichCompletion completion) {
        this.message = message;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "SendP2PMessage";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.SendP2PMessageRequest.Builder builder) {
        // Sender and receiver ids become fromUid and toUid, and the app-session fields stay unset.
        // Uuid and timestamp are sent as the message holds them, and the content uses the
        // MessageParser layout.
        builder.setMsg(Im.Msg.newBuilder()
                .setUuid(message.getUuid())
                .setTimestamp(message.getTimestamp())
                .setFromUid(message.getSender().getId())
                .setToUid(message.getReceiver().getId())
                .setContent(MessageParser.makeContentBytes(message.getContent())));
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.SendP2PMessageResponse response) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Im.SendP2PMessageResponse response, @NonNull Error error) {
        // The error passes straight to the completion, so finishSending marks the message Failed
        // with it.
        CompletionUtils.dispatchFailure(completion, error);
    }
}
