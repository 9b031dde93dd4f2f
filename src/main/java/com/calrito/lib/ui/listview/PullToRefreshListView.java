/*
 * Registers itself as its own scroll listener and watches two signals. A touch over-scroll with
 * negative deltaY counts as a pull down at the top, and a non-idle scroll that shows the last row
 * counts as a pull up at the end. Both go through pull, which needs a listener and the RESET
 * state, switches to REFRESHING and calls the matching listener method. The caller must set the
 * state back to RESET after loading, or no further pull is reported.
 */
package com.calrito.lib.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView with the pulls of PullToRefreshBase: an over-scroll past the top pulls down, reaching
 * scrolling to the last row pulls up. A pull is handed on once until the state is set back to RESET.
 */
public class PullToRefreshListView extends ListView implements PullToRefreshBase, AbsListView.OnScrollListener {

    private Mode mode = Mode.BOTH;
    private State state = State.RESET;
    private OnRefreshListener listener;
    private boolean extrasEnabled;
    private int scrollState = SCROLL_STATE_IDLE;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If outside code later calls setOnScrollListener, it replaces this listener and pull-up
        // detection stops.
        setOnScrollListener(this);
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Header and footer rows of the pull indicators (none are drawn here). */
    public void setmListViewExtrasEnabled(boolean enabled) {
        this.extrasEnabled = enabled;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A negative deltaY during touch means content is dragged down past the top.
        if (isTouchEvent && deltaY < 0 && (mode == Mode.BOTH || mode == Mode.PULL_FROM_START)) {
            pull(true);
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The idle check skips scroll callbacks while no scroll is under way, such as on first
        // layout; e.g. with 20 rows, first visible 12 and 8 visible, 12+8>=20 counts as the end.
        if (scrollState != SCROLL_STATE_IDLE && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && (mode == Mode.BOTH || mode == Mode.PULL_FROM_END)) {
            pull(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    private void pull(boolean down) {
        if (listener == null || state != State.RESET) {
            return;
        }
        // The state changes before the listener runs, so repeated scroll callbacks during the same
        // gesture are ignored.
        state = State.REFRESHING;
        if (down) {
            listener.onPullDownToRefresh(this);
        } else {
            listener.onPullUpToRefresh(this);
        }
    }
}
