/*
 * Holds a system notice as raw JSON text and exposes six fields parsed from it on first read. Each
 * getter runs parseContent once while parsed is false, and parsing fills all six fields together.
 * When parsing fails, the fields not yet set stay empty but parsed still becomes true, so parsing
 * is never retried.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.sys

import com.syroren.im.model.chat.Content
import com.yy.mobile.util.log.Logger
import org.json.JSONObject

class SysTextChatContent(content: String = "") : Content() {

    /**
     * Kept as it was received; the codecs store and send exactly this string, and toString returns
     * it.
     */
    val rawContent: String = content
    var title: String = ""
        get() {
            if (!parsed) parseContent()
            return field
        }
        private set

    var officialName: String = ""
        get() {
            if (!parsed) parseContent()
            return field
        }
        private set

    var msg: String = ""
        get() {
            if (!parsed) parseContent()
            return field
        }
        private set

    var officialIcon: String = ""
        get() {
            if (!parsed) parseContent()
            return field
        }
        private set

    var action: String = ""
        get() {
            if (!parsed) parseContent()
            return field
        }
        private set

    var pic: String = ""
        get() {
            if (!parsed) parseContent()
            return field
        }
        private set

    private var parsed: Boolean = false


    override fun toString(): String {
        return rawContent
    }

    private fun parseContent() {
        Logger.debug("SysTextChatContent", "handleContent  content = $rawContent")
        try {
            val jsonObject = JSONObject(rawContent)
            // optString returns an empty string for a missing key, so absent keys read as empty.
            // The keys are lowercase, for example officialname, and for {"title":"A"} only title
            // is set.
            title = jsonObject.optString("title")
            msg = jsonObject.optString("msg")
            officialName = jsonObject.optString("officialname")
            officialIcon = jsonObject.optString("officialicon")
            action = jsonObject.optString("action")
            pic = jsonObject.optString("pic")
        } catch (e: Exception) {
            Logger.error("SysTextChatContent", "handleContent e=${e.message}")
        }
        parsed = true
    }

    companion object {
        /**
         * Registers a codec whose contentClass is this type, so the chat library can decode such
         * messages into SysTextChatContent.
         */
        fun registerCodecs() {
            registerCodec(object : SysPicTextCodec() {
                override fun contentClass(): Class<out Content> {
                    return SysTextChatContent::class.java
                }
            })
        }
    }
}
