// Stands in for SmartRefreshLayout 1.x's RefreshLayout: the refresh container as its listeners see it (names as the plug-in calls them).
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    /** Enables or disables pull-down refresh. */
    void fkq(boolean enabled);

    /** Enables or disables load-more. */
    void fkp(boolean enabled);

    /** Finishes the refresh in progress. */
    void flw();

    /** Starts a refresh as if the user had pulled; false when refresh is disabled or already running. */
    boolean fmh();

    void setOnRefreshListener(OnRefreshListener listener);
}
