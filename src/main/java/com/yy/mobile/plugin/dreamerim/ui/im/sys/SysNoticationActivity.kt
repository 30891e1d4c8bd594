/*
 * Shows a scrolling list of system notices from one official account, and a pull-down gesture
 * loads older ones. onCreate reads the account from the launch extras, wires up the list and the
 * refresh layout, then connects to PersonChatService with this activity as the listener. The
 * service's first-batch, load-more and message-added callbacks feed the adapter. The adapter's
 * list is kept in ascending timestamp order, so older pages are put in front and live messages are
 * added at the end. Every finger lift is swallowed while the privacy policy is not agreed, and
 * leaving the screen clears the unread count.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.sys

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.syroren.im.Error
import com.syroren.im.model.Chat
import com.syroren.im.model.chat.Message
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.yy.common.recyle.SafeLinearLayoutManager
import com.yy.mobile.PluginBus
import com.yy.mobile.event.PrivacyCheckEvent
import com.yy.mobile.plugin.dreamerim.R
import com.yy.mobile.plugin.dreamerim.ui.im.data.PersonChatService
import com.yy.mobile.plugin.dreamerim.ui.im.inter.PersonalListener
import com.yy.mobile.util.PrivacyConfig
import com.yy.mobile.util.log.Logger
import com.yy.mobile.ylink.bridge.CoreApiManager
import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi
import com.yy.peiwan.baseui.BaseActivity
import com.yy.peiwan.baseui.widget.toast.CommonToast
import java.util.Collections

class SysNoticationActivity : BaseActivity(), OnRefreshListener, PersonalListener {

    /**
     * The account identity is read from the launch extras in initData and passed to
     * PersonChatService.connect; missing extras leave 0 and empty strings.
     */
    private var officialUid: Long = 0
    private var officialName = ""
    private var officialAppType = ""
    /**
     * Assigned in initData, which onCreate runs before requestMessages connects the service whose
     * callbacks use it.
     */
    lateinit var adapter: SysNoticationAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sys_notication)
        initData()
        requestMessages()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Only ACTION_UP is intercepted, so no tap completes a click on any child while the
            // policy is not agreed; down and move events still pass through.
            MotionEvent.ACTION_UP -> if (checkPrivacy()) return true
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * 检查是否已同意隐私政策，未同意时发送事件并拦截本次操作
     */
    private fun checkPrivacy(): Boolean {
        Logger.info("SysNoticationActivity", "checkPrivacy ")
        return if (PrivacyConfig.privacyAgreed.not()) {
            PluginBus.getInstance().post(PrivacyCheckEvent(this))
            true
        } else false
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Asks for messages older than the earliest one shown; with an empty list getFirstMessage
        // returns null.
        PersonChatService.loadMore(getFirstMessage())
    }

    fun initData() {
        val intent = getIntent()
        val extras = intent.getExtras()
        officialName = extras?.getString("official_name") ?: ""
        officialUid = extras?.getLong("official_uid") ?: 0
        officialAppType = extras?.getString("official_app_type") ?: ""
        Logger.info(
            "SysNoticationActivity",
            "initData officialName = $officialName   officialUid= $officialUid officialAppType= $officialAppType "
        )
        adapter =
            SysNoticationAdapter()
        findViewById<RecyclerView>(R.id.sys_recycle_view)?.layoutManager =
            SafeLinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.sys_recycle_view)?.adapter = adapter
        // A click on the item body or on the look-more text opens the notice's action link through
        // NavigationUtilApi; any other view id, other content types or an empty link do nothing.
        adapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                val message = adapter?.getItem(position)
                if (message is Message) {
                    val content = message.content
                    if (content is SysTextChatContent) {
                        if (view?.id == R.id.look_more_tv || view?.id == R.id.sys_msg_ll) {
                            val link: String = content.action
                            Logger.info("SysNoticationActivity", "item click link= $link ")
                            if (link.isNotEmpty()) {
                                CoreApiManager.getInstance().getApi(NavigationUtilApi::class.java).navigate(
                                    this@SysNoticationActivity,
                                    link
                                )
                            }
                        }
                    }
                }
            }

        })
        findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout).setOnRefreshListener(this)
        // Only pull-down refresh loads history; loading more by pulling up at the bottom is turned
        // off.
        findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout).setEnableLoadMore(false)
    }

    private fun getFirstMessage(): Message? {
        // Sorts the list returned by adapter.data in place and takes index 0 as the earliest
        // message: for timestamps 5, 2, 9 the list becomes 2, 5, 9 and the message at 2 is
        // returned.
        val messages = adapter.data

        sortMessages(messages, MESSAGE_ASCENDING)

        if (messages?.size!! > 0)
            return messages[0]

        return null
    }

    /**
     * Any type other than MESSAGE_ASCENDING selects newest-first order, and a null list is left
     * alone. Collections.sort is stable, so messages with equal timestamps keep their relative
     * order.
     */
    private fun sortMessages(messages: MutableList<Message>?, type: Int) {

        if (messages != null) {
            if (type == MESSAGE_ASCENDING) {
                Collections.sort(messages, MessageAscendingComparator)
            } else {
                Collections.sort(messages, MessageDescendingComparator)
            }
        }
    }

    /**
     * The first page arrives later in onFirstBatch or onFirstBatchFailed.
     */
    private fun requestMessages() {
        PersonChatService
            .connect(
                officialAppType,
                officialUid, true, this
            )
    }

    override fun onFirstBatch(messages: MutableList<Message>) {
        Logger.info("SysNoticationActivity", "onLoadFirstSucessful messages= $messages")
        // The batch is sorted oldest first and replaces the data, then the list scrolls to the
        // last index so the newest notice is in view.
        sortMessages(messages, MESSAGE_ASCENDING)
        adapter.setNewData(messages)
        findViewById<RecyclerView>(R.id.sys_recycle_view)?.scrollToPosition(adapter.data.size - 1)
        finishLoading()
    }

    override fun onFirstBatchFailed(error: Error) {
        Logger.error("SysNoticationActivity", "onLoadFirstFail error = $error")
        finishLoading()
    }

    /**
     * Every load callback ends here on success and failure alike: it chooses the empty or the
     * content view from the adapter's current size and stops the refresh spinner.
     */
    fun finishLoading() {
        if (adapter.data.isEmpty()) {
            showEmptyView()
        } else {
            showContentView()
        }
        findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout).finishRefresh()
    }

    companion object {
        /**
         * The only order constant; sortMessages treats any other value as descending.
         */
        private val MESSAGE_ASCENDING = 0
    }

    override fun onMoreMessages(messages: MutableList<Message>) {
        Logger.info("SysNoticationActivity", "onLoadMoreSucessful messages= $messages")

        // An older page is sorted and inserted at index 0, so a page 1, 3 placed before the shown
        // 5, 7 gives 1, 3, 5, 7. An empty page means there is no more history, and a toast saying
        // so is shown instead.
        if (messages.isEmpty().not()) {
            sortMessages(messages, MESSAGE_ASCENDING)
            adapter.addData(0, messages)
        } else {
            CommonToast.show("无更多数据")
        }
        finishLoading()
    }

    override fun onLoadMoreFailed(error: Error) {
        Logger.error("SysNoticationActivity", "onLoadMoreFail error = $error")
        finishLoading()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The unread count is cleared only when the screen is destroyed, after the base class
        // teardown.
        PersonChatService.clearUnread()
    }

    override fun onMessageAdded(chat: Chat?, message: Message?) {
        Logger.debug("SysNoticationActivity", "afterAddingMessage")
        message?.let {
            // Live messages are added at the end without sorting, which keeps ascending order only
            // as long as each one is newer than the last row.
            adapter.addData(it)
            // The previous last row loses its bottom padding.
            if (adapter.data.size > 1) adapter.notifyItemChanged(adapter.data.size - 2)
        }
    }

}
