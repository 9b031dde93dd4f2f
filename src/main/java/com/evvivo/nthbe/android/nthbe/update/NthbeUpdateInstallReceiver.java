/*
 * Handles package installer results for app update sessions. onReceive drops any result whose
 * session id the current sessionFilter rejects. A pending-user-action result carries a
 * confirmation activity: it is started at once when pendingState.c is set, or else parked in
 * pendingState.d with its session in pendingState.b until setForeground(context, true) starts it.
 * Any other result, or a pending one without a confirmation intent, is logged, passed to
 * statusCallback and posted to the update host's main handler as a success or failure.
 * pendingState is guarded by its own monitor.
 */
package com.evvivo.nthbe.android.nthbe.update;

import app.dispatch.RefreshListener;

import app.account.VpnRouteHelper;

import logging.Log2;

import app.callbacks.MainViewModel;
import app.callbacks.ProfileIoTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import androidx.appcompat.widget.AccountResultHandler;

import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/** Result sink for package installer sessions of app updates. */
public final class NthbeUpdateInstallReceiver extends BroadcastReceiver {

    /** Told of the final install outcome on its own handler. */
    public static volatile RefreshListener updateHost;

    /** A stale install result is not this update's authority. */
    public static volatile IntPredicate sessionFilter;

    /** Receives the session id of every final install status. */
    public static volatile IntConsumer statusCallback;

    /** Whether the app is in front, plus a confirmation held until it is. */
    public static final AccountResultHandler pendingState = new AccountResultHandler();

    public static void setForeground(Context context, boolean foreground) {
        // Going to the background only clears the flag; a parked confirmation stays in place for
        // the next return.
        if (!foreground) {
            synchronized (pendingState) {
                pendingState.c = false;
            }
            return;
        }

        final Intent held;
        synchronized (pendingState) {
            pendingState.c = true;
            // Taking and clearing the parked intent under the lock means it is started at most
            // once. A session the filter no longer accepts also loses its intent here, since d is
            // already null.
            held = (Intent) pendingState.d;
            pendingState.d = null;
            final IntPredicate filter = sessionFilter;
            if (held == null || filter == null || !filter.test(pendingState.b)) {
                return;
            }
        }
        Log2.info("App update confirmation started on return to the app");
        context.startActivity(held);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra reads as STATUS_FAILURE and a missing session id as -1, which the
        // filter then judges.
        final int pre =
                intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        final String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        final int session =
                intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        final IntPredicate filter = sessionFilter;
        if (filter == null || !filter.test(session)) {
            Log2.info("App update install status %d for session %d dropped: not a current update", pre, session);
            return;
        }

        if (pre == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            final Intent confirmation =
                    Build.VERSION.SDK_INT >= 33
                            ? (Intent) VpnRouteHelper.getExtraIntent(intent)
                            : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // Activity start from a receiver needs the new-task flag.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final Intent immediate;
                synchronized (pendingState) {
                    // The check and the parking share the lock with setForeground. A confirmation
                    // that arrives while the app comes to the front is therefore either started
                    // here or picked up there, never lost between the two. A newer confirmation
                    // replaces an older parked one.
                    if (pendingState.c) {
                        pendingState.d = null;
                        immediate = confirmation;
                    } else {
                        pendingState.d = confirmation;
                        pendingState.b = session;
                        immediate = null;
                    }
                }
                if (immediate != null) {
                    context.startActivity(confirmation);
                } else {
                    Log2.info("App update confirmation held until the app is in front (session %d)", session);
                }
                return;
            }
            // no usable intent after all: fall through to the failure path below
        }

        Log2.info("App update install status %d: %s", pre, message == null ? "" : message);
        final IntConsumer sink = statusCallback;
        if (sink != null) {
            sink.accept(session);
        }
        final RefreshListener host = updateHost;
        if (host != null) {
            // Only STATUS_SUCCESS counts as success; every other code, including a pending action
            // with no confirmation intent, reports failure.
            final boolean success = pre == PackageInstaller.STATUS_SUCCESS;
            final MainViewModel model = (MainViewModel) host.target;
            model.mainHandler.post(new ProfileIoTask(model, success, message));
        }
    }
}
