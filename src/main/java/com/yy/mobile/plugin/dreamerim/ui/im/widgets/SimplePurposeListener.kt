/*
 * Implements SmartRefresh's refresh, load-more and state-change callbacks with empty bodies, so an
 * instance can be set on a RefreshLayout and takes no action on any of these callbacks.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets

import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnStateChangedListener

class SimplePurposeListener : OnRefreshLoadMoreListener, OnStateChangedListener {
    override fun onStateChanged(
        refreshLayout: RefreshLayout,
        oldState: RefreshState,
        newState: RefreshState
    ) {
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
    }
}
