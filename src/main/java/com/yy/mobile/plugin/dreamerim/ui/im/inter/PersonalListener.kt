package com.yy.mobile.plugin.dreamerim.ui.im.inter

import com.syroren.im.Error
import com.syroren.im.model.Chat
import com.syroren.im.model.chat.Message

/**
 * Results of PersonChatService for the screen connected to it. Pages are in the store's order,
 * oldest first.
 */
interface PersonalListener {

    fun onFirstBatch(messages: MutableList<Message>)

    fun onFirstBatchFailed(error: Error)

    /** An empty list means there is nothing older. */
    fun onMoreMessages(messages: MutableList<Message>)

    fun onLoadMoreFailed(error: Error)

    fun onMessageAdded(chat: Chat?, message: Message?)
}
