/*
 * Runs queued probe jobs one at a time for a ViewModelHolder's HomeViewModel. Once no probe is
 * pending, it may launch a single separately scheduled Runnable instead. Each entry carries the
 * session epoch it was queued under and is discarded once the epoch has moved on. drain() does
 * nothing while busy is set and never clears busy itself, so the queue only advances when busy is
 * cleared and drain() is called again.
 */
package app.actions;

import app.service.BackgroundTask;
import app.service.ProgressNotification;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;

import java.util.ArrayDeque;
import java.util.concurrent.RejectedExecutionException;

public final class TaskQueue {
    public final ViewModelHolder owner;
    public final ArrayDeque pending = new ArrayDeque();
    /**
     * Deferred task held apart from the queue and considered only when no probe is pending.
     * scheduled marks that one is recorded, and scheduledToken is its epoch.
     */
    public Runnable scheduledTask;
    public boolean busy;
    public boolean scheduled;
    public int scheduledToken;

    public TaskQueue(ViewModelHolder viewModelHolder) {
        this.owner = viewModelHolder;
    }

    public final void drain() {
        if (this.busy) {
            return;
        }
        ArrayDeque arrayDeque;
        ProbeCallback probeCallback;
        ViewModelHolder viewModelHolder;
        // Drop queued probes that belong to an older session
        while (true) {
            arrayDeque = this.pending;
            probeCallback = (ProbeCallback) arrayDeque.peek();
            viewModelHolder = this.owner;
            if (probeCallback == null) {
                break;
            }
            if (probeCallback.token == viewModelHolder.viewModel.sessionEpoch) {
                break;
            }
            arrayDeque.poll();
        }
        if (probeCallback == null) {
            // The task is taken and cleared whether or not it runs, so a stale or refused task is
            // discarded rather than kept for later.
            if (this.scheduled) {
                this.scheduled = false;
                Runnable runnable = this.scheduledTask;
                int i2 = this.scheduledToken;
                this.scheduledTask = null;
                if (runnable != null) {
                    HomeViewModel homeViewModel = viewModelHolder.viewModel;
                    if (i2 == homeViewModel.sessionEpoch && !homeViewModel.closed) {
                        ConnectionState vpnState = homeViewModel.currentState().vpnState;
                        // It launches only in the current, open session while the VPN is RUNNING
                        // or CONNECTING. A RejectedExecutionException from the executor is
                        // swallowed.
                        if (vpnState == ConnectionState.RUNNING || vpnState == ConnectionState.CONNECTING) {
                            try {
                                viewModelHolder.viewModel.backgroundExecutor.execute(new ProgressNotification(this, i2, runnable, 2));
                            } catch (RejectedExecutionException unused) {
                            }
                        }
                    }
                }
            }
            return;
        }
        HomeViewModel homeViewModel2 = viewModelHolder.viewModel;
        // A current probe stays queued while the model is closed or loading, so a later drain()
        // can pick it up.
        if (homeViewModel2.closed || homeViewModel2.currentState().loading) {
            return;
        }
        arrayDeque.poll();
        this.busy = true;
        // Bumps rulesSequence and posts StateResetConsumer 13, which sets loading and clears the
        // error, before the probe is handed to its own executor.
        long j = viewModelHolder.viewModel.rulesSequence + 1;
        viewModelHolder.viewModel.rulesSequence = j;
        viewModelHolder.viewModel.postToMain(new StateResetConsumer(13));
        probeCallback.executor.execute(new BackgroundTask(this, 7, probeCallback));
    }
}
