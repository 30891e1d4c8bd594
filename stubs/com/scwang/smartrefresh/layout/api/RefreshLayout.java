// Stands in for SmartRefreshLayout 1.x's RefreshLayout: the refresh container as its listeners see it.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * These return void, whereas SmartRefreshLayout's setters return the layout for chaining.
 */
public interface RefreshLayout {
    /** Enables or disables pull-down refresh. */
    void setEnableRefresh(boolean enabled);

    /** Enables or disables load-more. */
    void setEnableLoadMore(boolean enabled);

    /** Finishes the refresh in progress. */
    void finishRefresh();

    /** Starts a refresh as if the user had pulled; false when refresh is disabled or already running. */
    boolean autoRefresh();

    void setOnRefreshListener(OnRefreshListener listener);
}
