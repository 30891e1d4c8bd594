/*
 * Defines a content type with no payload and registers a codec for it under type 10000. Every
 * encode yields a fixed one-byte body or an empty string, and every decode yields a new empty
 * instance.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.modal;

import com.syroren.im.model.chat.Content;

public class CustomChatContent extends Content {

    // 自定义消息，Codec 不携带任何内容

    public static void register() {
        registerCodec(new Codec() {

            @Override
            public Class<? extends Content> contentClass() {
                return CustomChatContent.class;
            }

            @Override
            public int type() {
                return 10000;
            }

            @Override
            public Content makeChatContent(byte[] protocol) {
                return new CustomChatContent();
            }

            @Override
            public byte[] makePBBytes(Content content) {
                // The body is a single zero byte, not an empty array. Decoding ignores the bytes,
                // so any body reads back as an empty instance.
                return new byte[] { 0 };
            }

            @Override
            public Content makeChatContent(String dbContent) {
                return new CustomChatContent();
            }

            @Override
            public String makeDBString(Content content) {
                // Stored as an empty string; makeChatContent(String) ignores its argument, so
                // nothing is read back from the database.
                return "";
            }

            @Override
            public String toString() {
                return "CustomCodec";
            }

        });
    }

    @Override
    public String toString() {
        return "Custom{}";
    }

}
