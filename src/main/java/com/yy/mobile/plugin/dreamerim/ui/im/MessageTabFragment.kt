/*
 * Shows the chats from ChatStoreService as a list, newest first, leaving out chats with
 * blacklisted users and chats that have no latest message. onCreateView registers the fragment as
 * a listener on the chat store, the chat service and the blacklist service, and onDestroyView
 * removes each of those registrations. Store callbacks, pull-to-refresh, login and the
 * open-success bus event all lead to refreshConversations. That method filters the chats against
 * blockedUsers, sorts them and passes the result to the adapter. Tapping a row opens the chat that
 * fits its target type, and a long press asks whether to delete it.
 */
package com.yy.mobile.plugin.dreamerim.ui.im

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.syroren.im.HMR
import com.syroren.im.model.Chat
import com.syroren.im.model.chat.Message
import com.syroren.im.model.id.AppSession
import com.syroren.im.model.id.User
import com.syroren.im.service.BlacklistService
import com.syroren.im.service.ChatService
import com.syroren.im.service.ChatStoreService
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.yy.android.sniper.annotation.inject.BusEvent
import com.yy.common.notification.ThreadMode
import com.yy.common.notification.annotation.CoreEvent
import com.yy.core.auth.IAuthNotify
import com.yy.core.profile.IProfileCore
import com.yy.mobile.plugin.dreamerhome.widget.tab.ITabFragment
import com.yy.mobile.plugin.dreamerim.Navigator
import com.yy.mobile.plugin.dreamerim.R
import com.yy.mobile.plugin.dreamerim.core.event.OpenHummerSuccessEventArgs
import com.yy.mobile.plugin.dreamerim.ui.im.adapter.ConversationAdapter
import com.yy.mobile.plugin.dreamerim.ui.im.modal.ConversationExtra
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysTextChatContent
import com.yy.mobile.util.CollectionUtils
import com.yy.mobile.util.log.AppLog
import com.yy.peiwan.baseui.BaseMainFragment
import com.yy.peiwan.baseui.widget.dialog.DialogManager
import com.yymobile.core.CoreManager

import java.util.Collections

class MessageTabFragment : BaseMainFragment(), ITabFragment, BlacklistService.BlacklistListener,
        ChatService.MessageListener, ChatStoreService.ChatListener,
        ChatStoreService.MessageListener, OnRefreshListener {

    override fun asFragment(): Fragment = this

    private var rootView: View? = null
    private var inflater: LayoutInflater? = null

    private var conversationList: ListView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var titleLabel: TextView? = null
    private var noDataText: TextView? = null

    private var adapter: ConversationAdapter? = null

    /**
     * Filled by loadBlacklist's success callback and by onUpdateBlacklist, and read only by
     * refreshConversations. It starts empty, so a refresh that runs before the blacklist arrives
     * shows every non-empty chat.
     */
    private val blockedUsers = ArrayList<User>()

    private val logTag = MessageTabFragment::class.java.simpleName

    /**
     * bindEvent in onViewCreated and unBindEvent in onDestroyView bracket the time in which the
     * annotated handlers below can fire.
     */
    private val eventBinder = `MessageTabFragment$$EventBinder`()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_tab_message, container, false)
        this.inflater = inflater
        titleLabel = rootView!!.findViewById(R.id.conversation_titleLabel)

        noDataText = rootView!!.findViewById(R.id.no_data_text)

        refreshLayout = rootView!!.findViewById(R.id.conversation_refreshLayout)
        refreshLayout?.setEnableRefresh(true)
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener(this)

        initListView()

        HMR.getService(ChatStoreService::class.java).addChatListener(this)
        HMR.getService(ChatStoreService::class.java).addMessageListener(null, this)
        HMR.getService(ChatService::class.java).addMessageListener(null, this)

        HMR.getService(BlacklistService::class.java).addListener(this)
        adapter = ConversationAdapter(activity!!)
        this.conversationList?.adapter = adapter

        return rootView
    }

    protected fun addTopPadding(v: View?, topPadding: Int): Boolean {
        v?.setPadding(
                v.paddingLeft, v.paddingTop + topPadding,
                v.paddingRight, v.paddingBottom)
        return true
    }

    /**
     * refreshConversations runs at once with whatever blockedUsers holds now. If the blacklist
     * request succeeds, its callback refreshes again with the new list.
     */
    private fun reloadAll() {
        loadBlacklist()
        refreshConversations()
    }

    /**
     * Converts a ListView index into an adapter index by skipping header rows. With one header,
     * index 3 becomes 2, and a tap on the header gives -1, which the click handlers ignore.
     */
    private fun toDataPosition(idx: Int): Int {
        return idx - (conversationList?.headerViewsCount ?: 0)
    }

    private fun initListView() {
        conversationList = rootView?.findViewById(R.id.conversation_list)
        conversationList?.setOnItemClickListener(object : AdapterView.OnItemClickListener {

            override fun onItemClick(av: AdapterView<*>?, v: View?, idx: Int, id: Long) {
                val pos = toDataPosition(idx)
                if (pos < 0 || pos >= (adapter?.count ?: 0))
                    return

                openChat(getChatAt(pos))
            }
        })

        conversationList?.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {

            // Returning true consumes the long press in every case, including out-of-range rows,
            // so no ordinary click follows it.
            override fun onItemLongClick(av: AdapterView<*>?, v: View?, idx: Int, id: Long): Boolean {
                val pos = toDataPosition(idx)
                if (pos < 0 || pos >= (adapter?.count ?: 0))
                    return true

                val chat = getChatAt(pos)
                val target = chat.target
                // The label falls back to the raw id. The two fixed ids get a string resource or a
                // fixed label, and any other id uses the profile nick when one is cached and not
                // empty.
                var name: String = target.id.toString()
                if (target.id == 1234567L) {
                    name = resources.getString(R.string.str_sys_msg)
                } else if (target.id == 10000L) {
                    name = "活动中心"
                } else {
                    val profileInfo = CoreManager.getCore(IProfileCore::class.java).getUserInfo(target.id)
                    if (profileInfo != null && !TextUtils.isEmpty(profileInfo.nick)) {
                        name = profileInfo.nick
                    }
                }
                DialogManager(mContext).showOkCancelDialog(resources.getString(R.string.str_delete_conversation, name), false,
                        object : DialogManager.OkCancelDialogListener {
                            override fun onCancel() {

                            }

                            override fun onOk() {
                                // Only the store is told to remove the chat. The list changes when
                                // a store callback or a later refresh calls refreshConversations.
                                HMR.getService(ChatStoreService::class.java).removeChat(chat, null)
                            }

                        })
                return true
            }

        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eventBinder.bindEvent(this)
        // reloadAll needs the views and the adapter from onCreateView, which is why it runs here
        // and not earlier.
        reloadAll()
        CoreManager.getStatisticCore().reportEvent("10301", "0001")
    }

    private fun openChat(chat: Chat) {
        // The statistic is reported before the type checks, so it is counted even when no screen
        // opens.
        CoreManager.getStatisticCore().reportEvent("10301", "0002")
        if (chat.target is User) {
            val user = chat.target as User
            Navigator.openPersonalChat(activity, user.id, 1)

        } else if (chat.target is AppSession) {
            // An AppSession opens only when its latest message holds SysTextChatContent and its id
            // is one of the two fixed ids. Any other session is ignored on tap.
            val appSession = chat.target as AppSession
            val message = chat.latestMsg
            if (message != null) {
                val chatContent = message.content
                if (chatContent != null && chatContent is SysTextChatContent) {
                    if (appSession.id == 1234567L) {
                        Navigator.openSysNotification(activity, appSession.id, chatContent.officialName,
                                appSession.type)
                    } else if (appSession.id == 10000L) {
                        Navigator.openOfficialActivityMsgCenter(activity, appSession.id,
                                chatContent.officialName, appSession.type)
                    }
                }
            }
        }
    }

    /**
     * Every chat-store change rebuilds the whole list from the store, not just the changed chat.
     */
    override fun afterUpdateChats(chats: MutableList<Chat>) {
        AppLog.debug(logTag, "afterUpdateChats")
        refreshConversations()
    }

    override fun afterCreatingChat(chat: Chat) {
        refreshConversations()
        AppLog.debug(logTag, "afterCreatingChat")
    }

    override fun afterUpdateChat(chat: Chat) {
        AppLog.debug(logTag, "afterUpdateChat")
        refreshConversations()
    }

//////////////////////////// MessageListener ///////////////////

    override fun beforeSendingMessage(message: Message) {
    }

    /**
     * The send and receive hooks do nothing. Of the message callbacks, only afterAddingMessage
     * refreshes the list.
     */
    override fun afterSendingMessage(message: Message) {
    }

    override fun beforeReceivingMessage(message: Message) {
    }

    /**
     * Only logs whether the sender is an AppSession and does not refresh the list itself.
     */
    override fun afterReceivingMessage(message: Message) {
        AppLog.debug(logTag, "afterReceivingMessage " + (message.sender is AppSession))
    }

    override fun beforeRemovingChat(chat: Chat) {
    }

    override fun afterUpdateMessage(chat: Chat?, message: Message?) {
    }

    override fun afterClearMessages(chat: Chat?) {
    }

    override fun beforeRemovingMessages(chat: Chat?, removedMessages: MutableList<Message>?) {
    }

    override fun afterAddingMessage(chat: Chat?, message: Message?) {
        refreshConversations()
        AppLog.debug(logTag, "afterAddingMessage")
    }

    override fun onRevokeMessage(message: Message) {
    }

///////////////////////// BlacklistListener ///////////////////

    override fun onUpdateBlacklist(blacklist: MutableList<User>) {
        //do filtering
        blockedUsers.clear()
        blockedUsers.addAll(blacklist)
        // Filters the current chats against the newly pushed blacklist.
        refreshConversations()
    }

    override fun onBlockedByUser(blocked: User) {
    }

    override fun onBlockUser(blocked: User) {
    }

    override fun onUnblockedByUser(unblocked: User) {
    }

    override fun onUnblockUser(unblocked: User) {
    }

    private fun getChatAt(position: Int): Chat {
        // Callers check the position against adapter.count first, so the cast only sees rows that
        // exist.
        return adapter?.getItem(position) as Chat
    }

    private fun refreshConversations() {
        // The list read from the store is changed in place by the removals and the sort below.
        val chats = HMR.getService(ChatStoreService::class.java).chats

        //remove blocked users
        val blockedChats = mutableListOf<Chat>()
        // Every blocked user is checked against every chat by target id. With chats A (id 5) and B
        // (id 7, no latest message) and blocked ids [5], A is dropped here, B is dropped below,
        // and the empty list makes noDataText visible.
        for (blockedUser in blockedUsers) {
            for (chat in chats) {
                val target = chat.target
                if (target.id == blockedUser.id) {
                    blockedChats.add(chat)
                }
            }
        }
        if (blockedChats.size > 0) {
            chats.removeAll(blockedChats)
        }

        //移除无聊天内容的 session
        val emptyChats = mutableListOf<Chat>()
        for (chat in chats) {
            if (chat.latestMsg == null) {
                emptyChats.add(chat)
            }
        }
        chats.removeAll(emptyChats)

        showChats(sortChats(chats))
    }

    private fun showChats(chats: List<Chat>) {
        adapter?.setChats(chats)
        // Ends the pull-to-refresh animation on every call, whatever triggered the refresh.
        refreshLayout?.finishRefresh()

        if (CollectionUtils.isEmpty(chats)) {
            noDataText?.visibility = View.VISIBLE
        } else {
            noDataText?.visibility = View.GONE
        }
    }

    private fun loadBlacklist() {
        HMR.getService(BlacklistService::class.java).listBlacklist(object : HMR.CompletionArg<List<User>> {
            // Stores the list and filters the chats shown with it.
            override fun onSuccess(arg: List<User>) {
                blockedUsers.clear()
                blockedUsers.addAll(arg)
                refreshConversations()
            }

            // On failure blockedUsers keeps its earlier contents and no refresh runs.
            override fun onFailed(err: com.syroren.im.Error) {
            }

        })
    }

    // Newest first; a chat without a timestamp falls back to the value stored in its extra.
    private fun sortChats(chats: MutableList<Chat>): List<Chat> {
        // The arguments are passed in swapped order so that larger timestamps sort first. For lhs
        // 200 and rhs 100, compareTimestamps(100, 200) returns -1, which places lhs ahead. A chat
        // with neither a timestamp nor a parsable extra counts as 0 and sinks to the end.
        val comparator = object : Comparator<Chat> {
            override fun compare(lhs: Chat, rhs: Chat): Int {
                val lhsTimestamp = if (lhs.timestamp > 0)
                    lhs.timestamp
                else
                    ConversationExtra.parse(lhs.extra)?.run { this.numericId } ?: 0L


                val rhsTimestamp = if (rhs.timestamp > 0)
                    rhs.timestamp
                else
                    ConversationExtra.parse(rhs.extra)?.run { this.numericId } ?: 0L

                return compareTimestamps(rhsTimestamp, lhsTimestamp)
            }
        }

        Collections.sort(chats, comparator)
        return chats
    }

    /**
     * A pull re-reads the chat store but keeps the cached blacklist.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        refreshConversations()
    }

    /**
     * Returns only -1, 0 or 1, so the difference of two Long values is never narrowed to Int.
     */
    private fun compareTimestamps(lTime: Long, rTime: Long): Int {
        return when {
            lTime < rTime -> -1
            lTime == rTime -> 0
            else -> 1
        }
    }

    @CoreEvent(coreClientClass = IAuthNotify::class, threadMode = ThreadMode.UI)
    fun onLogout() {
    }

    /**
     * Reloads both the blacklist and the chats after a successful login.
     */
    @CoreEvent(coreClientClass = IAuthNotify::class, threadMode = ThreadMode.UI)
    fun onLoginSucceed(userId: Long) {
        AppLog.info(logTag, "onLoginSucceed userId=$userId")
        reloadAll()
    }

    /**
     * sync = true, and like login it reloads the blacklist and the chats.
     */
    @BusEvent(sync = true)
    fun onOpenHummerSuccess(args: OpenHummerSuccessEventArgs) {
        AppLog.info(logTag, "onOpenHummerSuccess userId=" + args.userId)
        reloadAll()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Reports the same event as onViewCreated, so each time the tab becomes visible again
            // it is counted once more.
            CoreManager.getStatisticCore().reportEvent("10301", "0001")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        eventBinder.unBindEvent()
        // Each of these removals matches a registration in onCreateView. The adapter is disposed
        // last, after no listener can reach it any more.
        HMR.getService(ChatStoreService::class.java).removeChatListener(this)
        HMR.getService(ChatStoreService::class.java).removeMessageListener(null, this)
        HMR.getService(ChatService::class.java).removeMessageListener(null, this)
        HMR.getService(BlacklistService::class.java).removeListener(this)

        adapter?.disposeAll()
    }
}
