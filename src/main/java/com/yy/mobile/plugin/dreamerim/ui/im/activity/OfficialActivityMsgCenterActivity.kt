/*
 * Shows the official account's activity messages in a pull-to-refresh list, oldest at the top.
 * onCreate reads the account from intent extras, wires the adapter and refresh layout, and then
 * connects through PersonChatService. Results come back through the PersonalListener callbacks:
 * the first batch replaces the list, older batches from pull-down refresh are prepended, and new
 * messages are appended. Each load callback ends in updateLoadState, which switches between the
 * empty and content views and stops the refresh animation. Taps are swallowed until privacy is
 * agreed, and unread counts are cleared on destroy.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.activity

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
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
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysTextChatContent
import com.yy.mobile.util.AppState
import com.yy.mobile.util.log.Logger
import com.yy.mobile.ylink.bridge.CoreApiManager
import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi
import com.yy.peiwan.baseui.BaseActivity
import com.yy.peiwan.baseui.widget.toast.CommonToast

import java.util.Collections

/**
功能描述 :活动消息界面
 */
class OfficialActivityMsgCenterActivity : BaseActivity(),OnRefreshListener,PersonalListener{

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.im_activity_official_activity_center)
        // initData must run before loadHistory, because connect reads the uid and app type it sets
        // and the callbacks use mAdapter, which is lateinit.
        initData()
        loadHistory()
    }

    lateinit var mAdapter: OfficialActivityMsgAdapter

    override fun onMessageAdded(chat: Chat?, message: Message?) {
        Logger.debug("OfficialActivityMsgCenterActivity", "afterAddingMessage")
        if(message!=null){
            // New messages are appended at the end, matching the ascending timestamp order of the
            // list.
            mAdapter.addData(message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The unread count is cleared when the screen goes away rather than when it opens.
        PersonChatService.instance.clearUnread()
    }

    override fun onMoreMessages(messages: MutableList<Message>) {
        Logger.info("OfficialActivityMsgCenterActivity","onLoadMoreSucessful messages= $messages")
        if(!messages.isNullOrEmpty()) {

            // The batch is sorted oldest first and inserted at index 0. For a list at timestamps
            // 5,6 and a batch of 3,1, the result is 1,3,5,6.
            orderMessage(messages,0)
            mAdapter.addData(0, messages)
        }else{
            CommonToast.show("无更多数据")
        }
        updateLoadState()
    }

    override fun onLoadMoreFailed(error: com.syroren.im.Error) {
        Logger.error("OfficialActivityMsgCenterActivity", "onLoadMoreFail error = $error")
        updateLoadState()
    }

    override fun onFirstBatch(messages: MutableList<Message>) {
        Logger.info("OfficialActivityMsgCenterActivity","onLoadFirstSucessful messages= $messages")
        orderMessage(messages,0)
        mAdapter.setNewData(messages)
        val rv = findViewById<RecyclerView>(R.id.official_activity_recycle_view)
        // Scrolls to the last row, which is the newest, after replacing the data.
        rv?.scrollToPosition(mAdapter.data.size - 1)
        updateLoadState()
    }

    override fun onFirstBatchFailed(error: com.syroren.im.Error) {
        Logger.error("OfficialActivityMsgCenterActivity", "onLoadFirstFail error = $error")
        updateLoadState()
    }


    /**
     * Each of the four load callbacks, success or failure, ends here, so a pull-down refresh
     * started in onRefresh is finished either way.
     */
    fun updateLoadState() {
        if (mAdapter.data.isEmpty()) {
            showEmpty()
        } else {
            showContent()
        }
        findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout).finishRefresh()
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            // Consuming ACTION_UP when privacy is not agreed keeps the tap from completing on any
            // child view, so clicks do nothing until consent is given.
            if (checkPrivacy()) return true
        }

        return super.dispatchTouchEvent(ev)
    }

    private fun checkPrivacy(): Boolean {
        Logger.info("OfficialActivityMsgCenterActivity", "checkPrivacy ")
        if (!AppState.privacyAgreed) {
            PluginBus.getInstance().post(PrivacyCheckEvent(this))
            return true
        }
        return false
    }


    private var officialUid : Long = 0
    private var officialName = ""

    private var officialAppType =""


    fun initData() {

        val bundle = intent?.extras

        officialName = bundle?.getString("official_name") ?: ""

        // Missing extras leave the uid at 0 and the strings empty, and these values are still
        // passed to connect.
        officialUid = bundle?.getLong("official_uid")?:0L

        officialAppType =  bundle?.getString("official_app_type")?:""

        Logger.info("OfficialActivityMsgCenterActivity", "initData officialName = $officialName   officialUid= $officialUid officialAppType= $officialAppType ")


        mAdapter = OfficialActivityMsgAdapter()
        findViewById<RecyclerView>(R.id.official_activity_recycle_view)?.layoutManager = SafeLinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.official_activity_recycle_view)?.adapter =mAdapter
        mAdapter.setOnItemChildClickListener(object: BaseQuickAdapter.OnItemChildClickListener{
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                var item  = adapter.getItem(i)
                if (item != null && item is Message && item.content is SysTextChatContent) {
                    val content  = item.content
                    when(view.id) {
                        R.id.ll_msg_content_area -> {

                            val link = (content as SysTextChatContent).action;
                            Logger.info("OfficialActivityMsgCenterActivity", "item click link= $link ")
                            // An empty action means the row does not navigate anywhere.
                            if (link.isNotEmpty()) {
                                CoreApiManager.getInstance().getApi(NavigationUtilApi::class.java).openLink(this@OfficialActivityMsgCenterActivity, link)
                            }
                        }
                    }

                }

            }




        })

        findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout).setOnRefreshListener(this)

        // Load-more at the bottom is turned off, so older history comes only from pull-down
        // refresh.
        findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout).setEnableLoadMore(false)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Asks for messages older than the current earliest one, or passes null when the list is
        // empty; results arrive in onMoreMessages or onLoadMoreFailed.
        PersonChatService.instance.loadMore(getEarliestMessage())
    }

    private fun getEarliestMessage(): Message? {
        var messages = mAdapter.data
        // Sorts the adapter's own list in place in ascending order, so index 0 holds the oldest
        // message.
        orderMessage(messages,0)
        if(messages.size>0) {
            return messages[0]
        }
        return null
    }

    /**
     * An asc value of 0 sorts ascending by timestamp, and any other value sorts descending; a null
     * list is ignored.
     */
    private fun orderMessage(messages : MutableList<Message>?,asc : Int = 0){
        messages?.let {
            if (asc == 0) {
                Collections.sort(it) { lhs, rhs -> lhs.timestamp.compareTo(rhs.timestamp) }
            } else {
                Collections.sort(it) { lhs, rhs -> rhs.timestamp.compareTo(lhs.timestamp) }
            }
        }
    }

    private fun loadHistory(){
        // Passes the account's app type and uid, with this activity as the PersonalListener.
        PersonChatService.instance.connect(officialAppType, officialUid, true, this)
    }

    companion object
}
