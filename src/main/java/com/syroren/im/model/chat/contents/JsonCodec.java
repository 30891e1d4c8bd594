/*
 * Base class for codecs whose content is a JSON object. Subclasses supply toJson and fromJson, and
 * this class builds the four Content.Codec conversions on top of them. The byte forms are the
 * string forms in UTF-8, so bytes and database text always carry the same JSON.
 */
package com.syroren.im.model.chat.contents;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.model.chat.Content;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Codec of the media contents: both stored forms are the same JSON text (UTF-8 on the wire).
 * Unreadable data gives null.
 */
abstract class JsonCodec implements Content.Codec {

    abstract JSONObject toJson(Content content) throws JSONException;

    abstract Content fromJson(JSONObject json) throws JSONException;

    @Override
    public Content makeChatContent(byte[] data) {
        return makeChatContent(new String(data, StandardCharsets.UTF_8));
    }

    @Override
    public byte[] makePBBytes(Content content) {
        // When makeDBString fails it returns "", so this returns an empty array.
        return makeDBString(content).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Content makeChatContent(String data) {
        try {
            // Text that is not a JSON object lands here, including bytes that did not decode to
            // JSON. So does a JSONException thrown by fromJson. Each case is logged with the
            // codec's type and gives null.
            return fromJson(new JSONObject(data));
        } catch (JSONException e) {
            Log.e("JsonCodec", Trace.once().method("makeChatContent").info("type", type()).info("error", e.getMessage()));
            return null;
        }
    }

    @Override
    public String makeDBString(Content content) {
        try {
            return toJson(content).toString();
        } catch (JSONException e) {
            Log.e("JsonCodec", Trace.once().method("makeDBString").info("type", type()).info("error", e.getMessage()));
            return "";
        }
    }
}
