// Stand-in for the host's LinearLayoutManager that survives a layout pass over data changed underneath it.
package com.yy.common.recyle;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.yy.mobile.util.log.Logger;

public class SafeLinearLayoutManager extends LinearLayoutManager {

    public SafeLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger.error("SafeLinearLayoutManager", "onLayoutChildren: " + e);
        }
    }
}
