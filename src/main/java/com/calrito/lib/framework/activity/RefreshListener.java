package com.calrito.lib.framework.activity;

import com.calrito.lib.ui.listview.PullToRefreshBase;

/** Pull down reloads the list from page 1; pull up loads the next page once at a time. */
public class RefreshListener implements PullToRefreshBase.OnRefreshListener {

    private final PuzzPTRListActivity<?> activity;

    public RefreshListener(PuzzPTRListActivity<?> activity) {
        this.activity = activity;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        activity.refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (!PuzzPTRListActivity.hasRequestedMore(activity)) {
            PuzzPTRListActivity.setHasRequestedMore(activity, true);
            PuzzPTRListActivity.startFetchData(activity);
        }
    }
}
