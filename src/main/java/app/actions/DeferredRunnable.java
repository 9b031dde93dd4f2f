/*
 * Runs one of three deferred jobs, chosen by kind. Each job first compares its token with a live
 * counter on its owner and does nothing on a mismatch, so a job posted for an older session, error
 * or dialog request is dropped. Kind 0 runs the payload Runnable for a TaskQueue, kind 1 hands a
 * File result to a HomeViewModel, and any other kind refreshes an open DevicesDialog with device
 * sessions. The second constructor always builds the dialog kind.
 */
package app.actions;

import androidx.appcompat.widget.AccountResultHandler;

import app.log.AppLog;
import app.ui.DevicesDialog;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;

import java.io.File;

public final class DeferredRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 for a TaskQueue owner, 1 for a HomeViewModel owner, and any
     * other value for an AccountResultHandler whose d field holds a DevicesDialog.
     */
    public final int kind;
    public final Object owner;
    /**
     * Counter value captured when the job was created. run() compares it with sessionEpoch,
     * lastErrorCode or requestId, depending on kind.
     */
    public final int token;
    /**
     * Its meaning depends on kind: for kind 0 it decides whether the payload runs, for kind 1 a
     * true value cancels delivery, and for the dialog kind it adds a status line.
     */
    public final boolean reconnect;
    public final Object payload;

    /**
     * General constructor; kind is the last argument, not the first.
     */
    public DeferredRunnable(Object obj, int i, boolean z, Object obj2, int i2) {
        this.kind = i2;
        this.owner = obj;
        this.token = i;
        this.reconnect = z;
        this.payload = obj2;
    }

    public DeferredRunnable(AccountResultHandler widget, int i, NthbeDevices deviceSessions, boolean z) {
        this.kind = 2;
        this.owner = widget;
        this.token = i;
        this.payload = deviceSessions;
        this.reconnect = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i;
        switch (this.kind) {
            case 0:
                int i2 = this.token;
                TaskQueue taskQueue = (TaskQueue) this.owner;
                i = taskQueue.owner.viewModel.sessionEpoch;
                // Stale check: for example, token 3 with sessionEpoch now 4 means the session
                // changed after posting, so nothing runs.
                if (i2 != i) {
                    return;
                }
                if (!this.reconnect) {
                    AppLog.info("%s", "Rules applied: the running tunnel already routes so, no reconnect");
                    return;
                } else {
                    ((Runnable) this.payload).run();
                    return;
                }
            case 1:
                HomeViewModel homeViewModel = (HomeViewModel) this.owner;
                // The lock is released before the checks below, so even a dropped result frees the
                // model.
                homeViewModel.locked = false;
                // Nothing is delivered once the model is closed, if lastErrorCode has moved past
                // the token, or when reconnect is true.
                if (homeViewModel.closed || this.token != homeViewModel.lastErrorCode || this.reconnect) {
                    return;
                }
                File file = (File) this.payload;
                // A non-null file goes out through eventLiveData. A null file instead posts
                // StringResourceConsumer kind 6 to the main thread.
                if (file != null) {
                    homeViewModel.eventLiveData.e(file);
                    return;
                } else {
                    homeViewModel.postToMain(new StringResourceConsumer(homeViewModel, 6));
                    return;
                }
            default:
                AccountResultHandler widget = (AccountResultHandler) this.owner;
                DevicesDialog devicesDialog = (DevicesDialog) widget.d;
                // Results for a dismissed dialog, or for a request older than the current
                // requestId, are ignored.
                if (!devicesDialog.isShowing() || this.token != devicesDialog.requestId) {
                    return;
                }
                devicesDialog.busy = false;
                devicesDialog.refreshing = false;
                NthbeDevices deviceSessions = (NthbeDevices) this.payload;
                devicesDialog.sessions = deviceSessions;
                devicesDialog.render();
                if (this.reconnect) {
                    // Passes false and a string resource formatted with the session count.
                    devicesDialog.showStatus(false, devicesDialog.getContext().getString(2131624096, Integer.valueOf(deviceSessions.count)));
                    return;
                }
                return;
        }
    }
}
