package com.yy.mobile.plugin.dreamerim.ui.im.data

import com.syroren.im.Error
import com.syroren.im.HMR
import com.syroren.im.model.Chat
import com.syroren.im.model.chat.Message
import com.syroren.im.model.chat.store.FetchingClauses
import com.syroren.im.model.id.AppSession
import com.syroren.im.service.ChatStoreService
import com.yy.mobile.plugin.dreamerim.ui.im.inter.PersonalListener
import com.yy.mobile.util.log.Logger

/**
 * The chat of one official account (an app session), for the notice screens. One session at a
 * time: connect replaces the previous one, clearUnread ends it.
 */
object PersonChatService {

    private const val TAG = "PersonChatService"
    private const val PAGE_SIZE = 20

    val instance: PersonChatService
        get() = this

    private var chat: Chat? = null
    private var listener: PersonalListener? = null

    private val storeListener = object : ChatStoreService.MessageListener {
        override fun afterAddingMessage(chat: Chat?, message: Message?) {
            listener?.onMessageAdded(chat, message)
        }

        override fun afterUpdateMessage(chat: Chat?, message: Message?) {
        }

        override fun beforeRemovingMessages(chat: Chat?, messages: List<Message>?) {
        }

        override fun afterClearMessages(chat: Chat?) {
        }
    }

    /**
     * Opens the chat of app session (appType, uid), creating it when the store has none, and
     * listens for its new messages. With loadFirstBatch the newest page goes to onFirstBatch.
     */
    fun connect(appType: String, uid: Long, loadFirstBatch: Boolean, listener: PersonalListener) {
        Logger.info(TAG, "connect appType=$appType uid=$uid")
        disconnect()
        this.listener = listener
        val target = AppSession(appType, uid)
        val store = HMR.getService(ChatStoreService::class.java)
        val existing = store.getChat(target)
        if (existing != null) {
            enter(existing, loadFirstBatch)
            return
        }
        store.createChat(target, object : HMR.CompletionArg<Chat> {
            override fun onSuccess(created: Chat) {
                if (this@PersonChatService.listener === listener) {
                    enter(created, loadFirstBatch)
                }
            }

            override fun onFailed(err: Error) {
                Logger.error(TAG, "createChat failed: $err")
                if (this@PersonChatService.listener === listener && loadFirstBatch) {
                    listener.onFirstBatchFailed(err)
                }
            }
        })
    }

    private fun enter(chat: Chat, loadFirstBatch: Boolean) {
        this.chat = chat
        HMR.getService(ChatStoreService::class.java).addMessageListener(chat, storeListener)
        if (loadFirstBatch) {
            val listener = this.listener
            fetch(chat, null, { listener?.onFirstBatch(it) }, { listener?.onFirstBatchFailed(it) })
        }
    }

    /**
     * Fetches the page before anchor (the oldest shown message); a null anchor fetches the newest
     * page. Results go to onMoreMessages / onLoadMoreFailed.
     */
    fun loadMore(anchor: Message?) {
        val chat = this.chat
        val listener = this.listener ?: return
        if (chat == null) {
            listener.onLoadMoreFailed(Error(-1, "Chat not connected"))
            return
        }
        fetch(chat, anchor, { listener.onMoreMessages(it) }, { listener.onLoadMoreFailed(it) })
    }

    private fun fetch(chat: Chat, anchor: Message?, done: (MutableList<Message>) -> Unit, failed: (Error) -> Unit) {
        val clauses = FetchingClauses().setLimit(PAGE_SIZE)
        if (anchor != null) {
            clauses.setBeforeMessage(anchor)
        }
        HMR.getService(ChatStoreService::class.java).fetchMessages(chat, clauses,
            object : HMR.CompletionArg<List<Message>> {
                override fun onSuccess(messages: List<Message>?) {
                    // A page for a chat left in the meantime is dropped.
                    if (this@PersonChatService.chat === chat) {
                        done(messages?.toMutableList() ?: mutableListOf())
                    }
                }

                override fun onFailed(err: Error) {
                    Logger.error(TAG, "fetchMessages failed: $err")
                    if (this@PersonChatService.chat === chat) {
                        failed(err)
                    }
                }
            })
    }

    /**
     * Marks the connected chat read (unread count 0) and ends the session: the screen calls it
     * when it is left.
     */
    fun clearUnread() {
        chat?.let {
            Logger.info(TAG, "clearUnread chat=$it")
            HMR.getService(ChatStoreService::class.java).resetUnread(it, null)
        }
        disconnect()
    }

    private fun disconnect() {
        chat?.let { HMR.getService(ChatStoreService::class.java).removeMessageListener(it, storeListener) }
        chat = null
        listener = null
    }
}
