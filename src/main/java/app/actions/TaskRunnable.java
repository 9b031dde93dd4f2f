/*
 * Performs one HomeViewModel job chosen by kind. Kinds 2, 4 and 5 load stored data from
 * deviceSettings, then post the result to mainHandler as a BackgroundTask, so the result is
 * handled on that handler's thread. Kind 6 is the poll step: it picks what to fetch from the
 * current screen and hands the fetch to backgroundExecutor. The other kinds call a single
 * HomeViewModel method or post a state update.
 */
package app.actions;

import android.os.Handler;

import app.service.BackgroundTask;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.Screen;

import java.util.List;
import java.util.concurrent.Executor;

public final class TaskRunnable implements Runnable {
    public final HomeViewModel owner;
    public final int kind;

    public TaskRunnable(HomeViewModel homeViewModel, int i) {
        this.kind = i;
        this.owner = homeViewModel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.resumeIfRunning();
                return;
            case 1:
                this.owner.checkForUpdate();
                return;
            case 2:
                HomeViewModel homeViewModel = this.owner;
                DownloadState downloadState = homeViewModel.deviceSettings.loadDownloadState();
                homeViewModel.mainHandler.post(new BackgroundTask(homeViewModel, 10, downloadState));
                return;
            case 3:
                HomeViewModel homeViewModel2 = this.owner;
                // Bumping lastErrorCode makes any pending DeferredRunnable of kind 1 that still
                // holds the old value skip delivery. Both live data streams are then reset to
                // null.
                homeViewModel2.retryCount++;
                homeViewModel2.lastErrorCode++;
                homeViewModel2.statusLiveData.e(null);
                homeViewModel2.eventLiveData.e(null);
                return;
            case 4:
                HomeViewModel homeViewModel3 = this.owner;
                EntryList entryList = homeViewModel3.deviceSettings.loadEntryList();
                // A null entry list posts nothing, whereas kinds 2 and 5 post their result even
                // when it is null.
                if (entryList != null) {
                    homeViewModel3.mainHandler.post(new BackgroundTask(homeViewModel3, 11, entryList));
                    return;
                }
                return;
            case 5:
                HomeViewModel homeViewModel4 = this.owner;
                List list = homeViewModel4.deviceSettings.loadItems();
                homeViewModel4.mainHandler.post(new BackgroundTask(homeViewModel4, 12, list));
                return;
            case 6:
                HomeViewModel homeViewModel5 = this.owner;
                AppState currentState = homeViewModel5.currentState();
                // When shouldPoll refuses, the task ends without rescheduling itself.
                if (homeViewModel5.shouldPoll(currentState)) {
                    // A poll is already in flight: try again later instead of starting another one
                    if (homeViewModel5.pendingSync) {
                        homeViewModel5.mainHandler.postDelayed(homeViewModel5.refreshTask, HomeViewModel.retryDelayFor(currentState));
                        return;
                    }
                    // Set before the fetch is handed off. The fetch task receives rescheduleCount
                    // as it stands now.
                    homeViewModel5.pendingSync = true;
                    int i = homeViewModel5.rescheduleCount;
                    Screen screen = currentState.screen;
                    Screen screen2 = Screen.MESH;
                    Executor executor = homeViewModel5.backgroundExecutor;
                    // MESH and RULES each use a ResultPostTask variant; every other screen fetches
                    // through ReflectiveCallTask.
                    if (screen == screen2) {
                        executor.execute(new ResultPostTask(homeViewModel5, i, 0));
                        return;
                    }
                    if (screen == Screen.RULES) {
                        executor.execute(new ResultPostTask(homeViewModel5, i, 1));
                        return;
                    }
                    Screen screen3 = Screen.CAPTURE;
                    // Only CAPTURE uses the user's filter, action, protocol, query and row limit.
                    // Other screens use RECENT, ALL, ALL, an empty query and 100 rows, except
                    // OVERVIEW, which asks for 0 rows. For example, CAPTURE with maxRows 100 asks
                    // for 100, and OVERVIEW asks for 0.
                    ConnectionFilter connectionFilter = screen == screen3 ? currentState.connectionFilter : ConnectionFilter.RECENT;
                    RouteAction routeAction = screen == screen3 ? currentState.routeAction : RouteAction.ALL;
                    StatusFilter protocolFilter = screen == screen3 ? currentState.protocol : StatusFilter.ALL;
                    String str = screen == screen3 ? currentState.query : "";
                    int i2 = screen == Screen.OVERVIEW ? 0 : screen == screen3 ? currentState.maxRows : 100;
                    executor.execute(new ReflectiveCallTask(homeViewModel5, connectionFilter, routeAction, protocolFilter, str, i2, i));
                    return;
                }
                return;
            case 7:
                HomeViewModel homeViewModel6 = this.owner;
                homeViewModel6.getClass();
                homeViewModel6.postToMain(new StringResourceConsumer(homeViewModel6, 7));
                return;
            case 8:
                this.owner.scheduleRefresh(0L);
                return;
            case 9:
                HomeViewModel homeViewModel7 = this.owner;
                ((NthbeNativeAccountBackend) homeViewModel7.backendHolder.backend).getClass();
                // Reads the diagnostics export flag from the native bridge, then posts StartTask
                // variant 1 with that flag to the main handler.
                boolean diagnosticsExportEnabled = NthbeNativeRuntimeBridge.diagnosticsExportEnabled();
                Handler handler = homeViewModel7.mainHandler;
                int i3 = 1;
                handler.post(new StartTask(homeViewModel7, diagnosticsExportEnabled, i3));
                return;
            default:
                this.owner.fetchAccount(null);
                return;
        }
    }
}
