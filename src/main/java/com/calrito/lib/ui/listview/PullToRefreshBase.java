package com.calrito.lib.ui.listview;

/** A list that refreshes when pulled down at its top and loads more when pulled up at its end. */
public interface PullToRefreshBase {

    /** Which pulls are on. */
    enum Mode {
        DISABLED,
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH
    }

    /** RESET: idle; REFRESHING: a pull was handed on and waits for the data. */
    enum State {
        RESET,
        REFRESHING
    }

    interface OnRefreshListener {
        void onPullDownToRefresh(PullToRefreshBase refreshView);

        void onPullUpToRefresh(PullToRefreshBase refreshView);
    }

    void setMode(Mode mode);

    void setState(State state);

    void setOnRefreshListener(OnRefreshListener listener);
}
