/*
 * Scroll callback that asks the mode store for the next page of servers as the list nears its end.
 * It does so only while the SERVERS screen is shown and none of the loading, busy, paused or
 * syncing flags is set.
 */
package app.ui;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.Screen;

public final class ScrollLoadListener extends androidx.recyclerview.widget.O_2 {
    public final MainScreen owner;
    public final LinearLayoutManager layoutManager;

    public ScrollLoadListener(MainScreen owner, LinearLayoutManager layoutManager) {
        this.owner = owner;
        this.layoutManager = layoutManager;
    }

    @Override
    public final void a(androidx.recyclerview.widget.b0_2 recyclerView, int dx) {
        MainScreen ownerMain = owner;
        AppState state = ownerMain.state;
        if (state == null || state.screen != Screen.SERVERS) {
            return;
        }
        int lastVisible = layoutManager.C0();
        int total = state.serverList.size();
        boolean loading = state.loading || state.busy;
        boolean paused = state.paused;
        boolean syncing = state.syncing;
        // An empty list or a negative lastVisible never triggers loading.
        if (total > 0 && lastVisible >= 0) {
            int lastVisible2 = lastVisible;
            // With 20 servers, lastVisible 17 gives 20 and loads the next page, while 16 gives 19
            // and does not.
            lastVisible2 += 3;
            // Load the next page once the last visible row is within three of the end
            if (lastVisible2 >= total) {
                if (!loading && !paused && !syncing) {
                    ownerMain.modeStore.loadNextPage();
                }
            }
        }
    }
}
