/*
 * Runnable that runs one controller step chosen by kind. Most kinds forward to a single controller
 * method. Kind 2 invalidates pending file work, and kind 3 is the polling tick. When polling
 * applies, the tick sends at most one read to the background executor per dispatch of noticeShown
 * and builds its query from the current screen. Otherwise it only reschedules itself on
 * mainHandler. Kind 5 reads a native flag and hands the result back through mainHandler.
 */
package app.callbacks;

import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;

public final class TunnelTask implements Runnable {
   public final int kind;
   public final MainViewModel controller;

   public TunnelTask(MainViewModel controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0 -> {
            this.controller.refreshIfRunning();
            return;
         }
         case 1 -> {
            this.controller.refreshFeatures();
            return;
         }
         case 2 -> {
            MainViewModel controller = this.controller;
            // Raising pendingCount makes any DialogTask kind 1 result captured with the old count
            // be ignored, for example one captured at 3 once the count is 4; both live values are
            // cleared too.
            controller.pendingCount++;
            controller.retryCount++;
            controller.messageLiveData.setValue(null);
            controller.pendingLiveData.setValue(null);
            return;
         }
         case 3 -> {
            MainViewModel controller = this.controller;
            AppState state = controller.currentState();
            // When polling does not apply, nothing is dispatched and no further tick is scheduled
            // here.
            if (controller.shouldPoll(state)) {
               if (!controller.noticeShown) {
                  // Set before dispatch, so a tick arriving while it is still true only
                  // reschedules.
                  controller.noticeShown = true;
                  int scheduleCount = controller.scheduleCount;
                  // MESH and RULES use ReadTask variants 0 and 1; every other screen uses the
                  // reflective connection query.
                  if (state.screen == Screen.MESH) {
                     controller.backgroundExecutor.execute(new ReadTask(controller, scheduleCount, 0));
                  } else if (state.screen == Screen.RULES) {
                     controller.backgroundExecutor.execute(new ReadTask(controller, scheduleCount, 1));
                  } else {
                     // Only CAPTURE applies the user's filter, action, protocol and query; other
                     // screens use RECENT, ALL, ALL and an empty query.
                     ConnectionFilter sortOrder;
                     if (state.screen == Screen.CAPTURE) {
                        sortOrder = state.connectionFilter;
                     } else {
                        sortOrder = ConnectionFilter.RECENT;
                     }

                     RouteAction filterKind;
                     if (state.screen == Screen.CAPTURE) {
                        filterKind = state.routeAction;
                     } else {
                        filterKind = RouteAction.ALL;
                     }

                     StatusFilter statusFilter;
                     if (state.screen == Screen.CAPTURE) {
                        statusFilter = state.protocol;
                     } else {
                        statusFilter = StatusFilter.ALL;
                     }

                     String query;
                     if (state.screen == Screen.CAPTURE) {
                        query = state.query;
                     } else {
                        query = "";
                     }

                     int limit;
                     // Limits: OVERVIEW passes 0, CAPTURE passes state.limit (100 right after a
                     // filter change) and every other screen passes 100.
                     if (state.screen == Screen.OVERVIEW) {
                        limit = 0;
                     } else if (state.screen == Screen.CAPTURE) {
                        limit = state.limit;
                     } else {
                        limit = 100;
                     }

                     controller.backgroundExecutor.execute(new ReflectiveCallTask(controller, sortOrder, filterKind, statusFilter, query, limit, scheduleCount));
                  }
               } else {
                  // The delay comes from pollInterval for the current state.
                  controller.mainHandler.postDelayed(controller.refreshRunnable, MainViewModel.pollInterval(state));
               }
            }

            return;
         }
         case 4 -> {
            this.controller.postToMain(new MessageUpdater(this.controller, 7));
            return;
         }
         case 5 -> {
            MainViewModel controller = this.controller;
            // The flag is read on the executing thread, and only the result is posted to
            // mainHandler as FlagResultTask kind 1.
            boolean diagnosticsExportEnabled = NthbeNativeRuntimeBridge.diagnosticsExportEnabled();
            controller.mainHandler.post(new FlagResultTask(controller, diagnosticsExportEnabled, 1));
            return;
         }
         case 6 -> {
            this.controller.scheduleRefresh(0L);
            return;
         }
         default -> {
            this.controller.fetchAccount(null);
            return;
         }
      }
   }
}
