// Stands in for SmartRefreshLayout 1.x's OnRefreshLoadMoreListener: its refresh and load-more callbacks under the names the plug-in overrides.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshLoadMoreListener {
    void fyb(RefreshLayout refreshLayout);

    void fyk(RefreshLayout refreshLayout);
}
