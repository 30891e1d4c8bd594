/*
 * Shows the blacklist: it fetches the blocked users from BlacklistService, keeps their ids, starts
 * a profile request for each id, and passes the ids to BlackListAdapter, which builds rows from
 * the profile cache. The action bar title shows the count when the list is not empty. Unblocking
 * runs from the row button, through a confirm dialog, to IImCore.removeFromBlacklist. On success
 * that row switches to a done state and is not removed. The activity registers as a
 * BlacklistService listener in onCreate and unregisters in onDestroy. Its listener callbacks are
 * empty, so the list changes only when loadBlacklist runs.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.blacklist

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.view.View
import android.widget.TextView
import com.syroren.im.HMR
import com.syroren.im.model.id.User
import com.syroren.im.service.BlacklistService
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.yy.common.ui.widget.ActionBar
import com.yy.core.im.IImCore
import com.yy.core.profile.IProfileCore
import com.yy.core.room.protocol.BaseEntity
import com.yy.core.user.bean.ZyUserInfo
import com.yy.mobile.plugin.dreamerim.R
import com.yy.mobile.util.CommonUtils
import com.yy.mobile.util.log.L
import com.yy.mobile.ylink.bridge.CoreApiManager
import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi
import com.yy.peiwan.baseui.BaseCompatActivity
import com.yy.peiwan.baseui.widget.dialog.ButtonItem
import com.yy.peiwan.baseui.widget.toast.CommonToast
import com.yy.peiwan.util.SpannableBuilder
import com.yy.peiwan.util.ViewUtils
import com.yymobile.core.CoreFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

/**
 * 黑名单界面
 *
 */
class BlackListActivity : BaseCompatActivity(), BlacklistService.BlacklistListener, OnRefreshListener {

    private var context: Context? = null
    private var actionBar: ActionBar? = null
    private var noDataText: TextView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null

    private var adapter: BlackListAdapter? = null
    private val logTag: String = BlackListActivity::class.java.simpleName

    /**
     * Rebuilt from scratch on every successful load. The adapter copies the values rather than
     * keeping this list.
     */
    private val blockedUserIds: MutableList<Long> = mutableListOf()

    override fun onBlockUser(user: User) {
    }

    override fun onBlockedByUser(user: User) {
    }

    override fun onUnblockUser(user: User) {
    }

    override fun onUnblockedByUser(user: User) {
    }

    override fun onUpdateBlacklist(blockedUsers: MutableList<User>) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_black_list)
        context = this

        initViews()
        // Asks the refresh layout to show its header and refresh, which reaches onRefresh and so
        // loadBlacklist. onResume loads as well.
        startAutoRefresh()

        // The listener callbacks below do nothing, so changes made elsewhere appear only on the
        // next load.
        HMR.getService(BlacklistService::class.java).addListener(this)

    }

    private fun initViews() {
        actionBar = findViewById(R.id.action_bar)
        noDataText = findViewById(R.id.no_data_text)
        refreshLayout = findViewById(R.id.mSmartRefreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        // Only pull-to-refresh is on, because the blacklist is fetched whole and there is no
        // paging.
        refreshLayout?.setEnableRefresh(true)
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener(this)
        adapter = BlackListAdapter()
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = adapter
        adapter?.setItemClickListener(object : BlackListAdapter.OnBlackItemClickListener {
            override fun onUserClick(bean: ZyUserInfo) {
                // The debounce is keyed by uid, so fast repeated taps on the same user open the
                // profile page once.
                if (!ViewUtils.isFastClick(bean.uid)) {
                    val navigationUtilApi: NavigationUtilApi = CoreApiManager.getInstance().getApi(NavigationUtilApi::class.java)
                    // context is set to this activity in onCreate, so the cast holds.
                    navigationUtilApi.toUserInfoPage(context as Activity, bean.uid)
                }
            }

            override fun onUnblockClick(bean: ZyUserInfo) {
                showUnblockDialog(bean)
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the activity returns to the foreground, for example back from a
        // profile page.
        loadBlacklist()
    }

    /*
     *显示弹框
     *  @param item
     */
    private fun showUnblockDialog(item: ZyUserInfo) {
        // The dialog has a single unblock action plus cancel, so the request is sent only after
        // the user confirms.
        val buttons = arrayListOf<ButtonItem>()
        buttons.add(ButtonItem(resources.getString(R.string.str_to_unblock), object : ButtonItem.OnClickListener {
            override fun onClick() {
               unblockUser(item)
            }
        }))

        getDialogManager().showButtonsDialog(buttons, resources.getString(R.string.str_cancel))

    }

    /*
     *
     * 解除拉黑
     */
    private fun unblockUser(item :ZyUserInfo){
        // Results are observed on the main thread because the handlers touch the adapter and show
        // toasts.
        addDisposable(CoreFactory.getCore(IImCore::class.java).removeFromBlacklist(item.uid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<BaseEntity> {
                    @Throws(Exception::class)
                    override fun accept(t: BaseEntity) {
                        // On success only the row's flag flips. The id stays in blockedUserIds and
                        // the title count stays the same until the next load.
                        if (t.isSuccess) {
                            adapter?.markUnblocked(item)
                            CommonToast.showToastRes(R.string.str_unblock_success)
                        } else {
                            CommonToast.showToastRes(R.string.str_unblock_failed)
                        }
                    }
                }, object : Consumer<Throwable> {
                    @Throws(Exception::class)
                    override fun accept(t: Throwable) {
                        // Both a failed entity and a thrown error end in the same failure toast.
                        L.error(logTag, "queryLikeStatus error=$t")
                        CommonToast.showToastRes(R.string.str_unblock_failed)
                    }

                })
        )

    }
    /*
     *开始刷新
     */
    private fun startAutoRefresh(){
        refreshLayout?.autoRefresh()
    }
    /*
     *刷新监听
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadBlacklist()
    }
    /*
     *获取黑名单
     */
    private fun loadBlacklist(){
        HMR.getService(BlacklistService::class.java).listBlacklist(object : HMR.CompletionArg<MutableList<User>> {
            override fun onSuccess(items: MutableList<User>) {
                renderBlacklist(items)
            }

            override fun onFailed(err: com.syroren.im.Error) {
                // A failed load stops the spinner and leaves the rows already shown.
                refreshLayout?.finishRefresh()
                CommonToast.showToast(err.toString())
            }
        })
    }
    /*
     *更新页面数据
     */
    private fun renderBlacklist(blockedUsers: MutableList<User>){
        // Clearing first stops ids from earlier loads piling up. Three users returned give three
        // ids and the title "(3)".
        blockedUserIds.clear()
        blockedUsers.forEach { blockedUserIds.add(it.id) }

        val spanTitle: Spannable?

        if (CommonUtils.isEmpty(blockedUserIds)) {
            // With no blocked users the placeholder text shows, the rows are dropped and the title
            // has no count.
            noDataText?.visibility = View.VISIBLE
            adapter?.clearData()
            spanTitle = SpannableBuilder.create(context)
                    .append(resources.getString(R.string.im_str_black_list), R.dimen.sp_16, R.color.pei_action_bar_title_color)
                    .build()
            refreshLayout?.finishRefresh()
        } else {
            noDataText?.visibility = View.GONE
            // Profile requests start before the adapter gets the ids. Rows bind from the cache, so
            // a row stays blank until its profile arrives.
            loadUserInfos(blockedUserIds)
            // 带上数量
            spanTitle = SpannableBuilder.create(context).append(resources.getString(R.string.im_str_black_list), R.dimen.sp_16, R.color.pei_action_bar_title_color)
                    .append(" ("+blockedUserIds.size+")", R.dimen.sp_14, R.color.color_999999)
                    .build()
            // The spinner stops once the ids are known, without waiting for profiles.
            refreshLayout?.finishRefresh()
            adapter?.setUserIds(blockedUserIds)
        }

        actionBar?.setTitle(spanTitle)
    }

    /*
     *获取用户信息
     */
    private fun loadUserInfos(ids : MutableList<Long>){
        // One request per blocked id. Every success rebinds the whole list so the newly cached
        // profile shows up.
        ids.forEach {
            addDisposable(CoreFactory.getCore(IProfileCore::class.java).requestUserInfo(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<ZyUserInfo> {
                        @Throws(Exception::class)
                        override fun accept(t: ZyUserInfo) {
                            L.info(logTag, "getImUserInfoList= $t")
                            adapter?.notifyDataSetChanged()
                        }
                    }, object : Consumer<Throwable> {
                        @Throws(Exception::class)
                        override fun accept(t: Throwable) {
                            // A failed profile leaves its row blank. The refresh has already
                            // finished by this point.
                            refreshLayout?.finishRefresh()
                            L.error(logTag, "getImUserInfoList error=$t")
                        }
                    }))
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addListener in onCreate.
        HMR.getService(BlacklistService::class.java).removeListener(this)
    }

}
