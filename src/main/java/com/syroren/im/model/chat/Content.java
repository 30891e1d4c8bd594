/*
 * Keeps two static maps from type and from exact content class to the same codecs. Every
 * conversion looks up the codec in the matching map and delegates to it. An unknown type or class
 * gives null from the makers, -1 from getDataType and "" from makeString.
 */
package com.syroren.im.model.chat;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of message contents. Each content class registers a Codec under its int type; the codec
 * turns it into wire bytes and into the string stored in the database, and back.
 */
public class Content {

    private static final String TAG = "Content";

    public interface Codec {
        Class<? extends Content> contentClass();

        int type();

        Content makeChatContent(byte[] data);

        byte[] makePBBytes(Content content);

        Content makeChatContent(String data);

        String makeDBString(Content content);
    }

    /**
     * Kept in step by registerCodec. Every codec is reachable by both its type and its class.
     */
    private static final Map<Integer, Codec> codecsByType = new HashMap<>();
    private static final Map<Class<? extends Content>, Codec> codecsByClass = new HashMap<>();

    /**
     * Registering a type again replaces its codec.
     */
    public static synchronized void registerCodec(Codec codec) {
        // If type 3 was registered for class A and a codec for class B now takes type 3, A's class
        // entry is removed, so A contents no longer resolve.
        Codec old = codecsByType.put(codec.type(), codec);
        if (old != null) {
            codecsByClass.remove(old.contentClass());
        }
        codecsByClass.put(codec.contentClass(), codec);
    }

    private static synchronized Codec codecOf(Content content) {
        // Matches the exact runtime class. A subclass of a registered class has no codec unless it
        // is registered itself.
        return content == null ? null : codecsByClass.get(content.getClass());
    }

    private static synchronized Codec codecOf(int type) {
        return codecsByType.get(type);
    }

    /**
     * Content from the string a database row keeps; null for an unknown type.
     */
    public static Content makeContent(int type, String data) {
        Codec codec = codecOf(type);
        if (codec == null) {
            Log.w(TAG, Trace.once().method("makeContent").info("unknown type", type));
            return null;
        }
        // The codec builds the content from the database string.
        return codec.makeChatContent(data);
    }

    /**
     * Content from its wire bytes; null for an unknown type.
     */
    public static Content makeContent(int type, byte[] data) {
        Codec codec = codecOf(type);
        // Unlike the string form, an unknown type here returns null without a log line.
        return codec == null ? null : codec.makeChatContent(data);
    }

    /**
     * The wire bytes of the content, null when its class has no codec.
     */
    public static byte[] makePBBytes(Content content) {
        Codec codec = codecOf(content);
        return codec == null ? null : codec.makePBBytes(content);
    }

    /**
     * Content from the legacy content column, which kept the same database string.
     */
    public static Content makeStringContent(int type, String data) {
        // Same path as makeContent(int, String).
        return makeContent(type, data);
    }

    /**
     * The registered type of the content, -1 when its class has no codec.
     */
    public static int getDataType(Content content) {
        Codec codec = codecOf(content);
        return codec == null ? -1 : codec.type();
    }

    public static String makeString(Content content) {
        Codec codec = codecOf(content);
        // Unknown classes store as the empty string.
        return codec == null ? "" : codec.makeDBString(content);
    }
}
