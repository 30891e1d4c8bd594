package com.yy.mobile.plugin.dreamerim.ui.im.data

import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysTextChatContent
import com.yy.mobile.util.log.Logger

/**
 * Chat set-up the host asks for (IpluginImCore.initChatService).
 */
object ImChatService {

    /**
     * Registers the codec of the official notices (type 10001), so they are decoded into
     * SysTextChatContent. Calling it again registers the same codec again.
     */
    fun onInit() {
        Logger.info("ImChatService", "onInit")
        SysTextChatContent.registerCodecs()
    }
}
