/*
 * Encodes and decodes the Msg.content layout that the send RPCs write and received messages carry.
 * The layout is a 4-byte big-endian codec type followed by the codec's bytes, and Content does the
 * per-type work.
 */
package com.syroren.im._internals.chatsvc;

import com.google.protobuf.ByteString;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.Im;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.states.Archived;

import java.nio.ByteBuffer;

/**
 * Turns a received message's content into a Message, and a Content into the bytes sent.
 */
public final class MessageParser {

    private MessageParser() {
    }

    // Msg.content on the wire: the content's codec type as a 4-byte big-endian int, then the codec's makePBBytes.
    public static ByteString makeContentBytes(Content content) {
        byte[] data = Content.makePBBytes(content);
        // A content that the codec cannot encode gives null here, which is passed on to the
        // request builder.
        if (data == null) {
            return null;
        }
        // ByteBuffer writes big-endian by default. For example, type 2 with 3 data bytes gives 7
        // bytes: 00 00 00 02, then the data.
        return ByteString.copyFrom(ByteBuffer.allocate(4 + data.length).putInt(Content.getDataType(content)).put(data).array());
    }

    /**
     * A received message with its content and timestamp (sender, receiver and uuid are the
     * caller's); null when the content cannot be read.
     */
    public static Message parseContent(ByteString content, long timestamp, Im.Action action) {
        Content parsed = null;
        // Fewer than 4 bytes cannot hold the type, so such content counts as unreadable, like
        // content that Content.makeContent rejects.
        if (content != null && content.size() >= 4) {
            ByteBuffer buffer = content.asReadOnlyByteBuffer();
            int type = buffer.getInt();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);
            parsed = Content.makeContent(type, data);
        }
        if (parsed == null) {
            Log.w("MessageParser", Trace.once().method("parseContent").msg("unreadable content")
                    .info("action", action).info("timestamp", timestamp));
            return null;
        }
        Message message = new Message();
        message.setTimestamp(timestamp);
        message.setContent(parsed);
        // Received messages start in the Archived state.
        message.setState(new Archived());
        return message;
    }
}
