/*
 * Plain-text content and its codec for type 0. It does not go through JsonCodec. The database form
 * is the raw string and the byte form is that string in UTF-8, so nothing is parsed and no
 * conversion returns null for bad input.
 */
package com.syroren.im.model.chat.contents;

import com.syroren.im.model.chat.Content;

import java.nio.charset.StandardCharsets;

/**
 * Plain text, type 0. Both stored forms are the text itself.
 */
public class Text extends Content {

    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public static void registerCodecs() {
        registerCodec(new Codec() {
            @Override
            public Class<? extends Content> contentClass() {
                return Text.class;
            }

            @Override
            public int type() {
                return 0;
            }

            @Override
            public Content makeChatContent(byte[] data) {
                // The String constructor replaces malformed UTF-8 rather than rejecting it, so any
                // byte array yields a Text.
                return new Text(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public byte[] makePBBytes(Content content) {
                return ((Text) content).text.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Content makeChatContent(String data) {
                return new Text(data);
            }

            @Override
            public String makeDBString(Content content) {
                return ((Text) content).text;
            }
        });
    }

    @Override
    public String toString() {
        return "Text{" + text + "}";
    }
}
