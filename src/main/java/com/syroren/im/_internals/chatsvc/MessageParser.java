package com.syroren.im._internals.chatsvc;

import com.google.protobuf.ByteString;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.Im;
import com.syroren.im.model.chat.Message;

/**
 * Turns a received message's content into a Message; completed by the chat service issue (gives
 * null until then).
 */
public final class MessageParser {

    private MessageParser() {
    }

    public static Message parseContent(ByteString content, long timestamp, Im.Action action) {
        Log.w("MessageParser", Trace.once().method("parseContent").info("action", action).info("timestamp", timestamp));
        return null;
    }
}
