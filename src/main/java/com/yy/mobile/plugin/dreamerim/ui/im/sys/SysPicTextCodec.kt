/*
 * Converts SysTextChatContent to and from its raw text for the chat library. Received data becomes
 * new content that parses itself lazily, and the stored or sent form is the unchanged raw string.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.sys

import com.syroren.im.model.chat.Content
import com.yy.mobile.util.log.Logger

abstract class SysPicTextCodec : Content.Codec {
    override fun makeChatContent(data: ByteArray): Content {
        // String(data) and toByteArray both use the platform default charset, UTF-8 on Android.
        Logger.debug("SysPicTextCodec", "makeChatContent ByteArray = ${String(data)}")
        return SysTextChatContent(String(data))
    }

    override fun makeChatContent(data: String): Content {
        Logger.debug("SysPicTextCodec", "makeChatContent data = $data")
        return SysTextChatContent(data)
    }

    override fun makePBBytes(content: Content): ByteArray {
        Logger.debug("SysPicTextCodec", "makePBBytes content=$content")
        return (content as SysTextChatContent).rawContent.toByteArray()
    }

    override fun makeDBString(content: Content): String {
        Logger.debug("SysPicTextCodec", "makeDBString content = $content")
        return (content as SysTextChatContent).rawContent
    }

    override fun type(): Int {
        return 10001
    }
}
