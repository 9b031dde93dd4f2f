/*
 * A Runnable whose kind selects one of ten actions, each casting the three untyped arguments to
 * its own types. The actions cover scrolling and rule-hint UI updates, VPN line-health and
 * route-change checks, completion of ConnectQueue attempts, and delivery of Callback results.
 * Kinds 4 and 5 act only when the attempt's epoch still equals the view model's sessionEpoch.
 * Either way they clear running and drain the queue, so the next attempt starts. Kind 6 keeps its
 * route state in a CallbackAdapter: primary is the active list and secondary a candidate.
 */
package emoji.support;

import android.app.Application;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.account.AccountCore;
import app.icons.Task;
import app.account.VpnServiceConfigurer;
import app.callbacks.ConnectQueue;
import app.callbacks.MainViewModel;
import app.callbacks.ModelAssignConsumer;
import app.callbacks.QueuedTask;
import app.callbacks.ShowMessageTask;
import app.dispatch.TaggedDispatcher;
import ui.ConnectionsActivity;
import app.vpn.task.DispatchTask;

import app.failure.NetworkException;
import app.failure.UnsupportedVersionException;
import callbacks.Callback;

import logging.Log2;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbekit.NativeMeshRuntime;
import com.evvivo.nthbekit.NativeMeshTraversal;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.NativeVpnService;
import com.evvivo.nthbekit.NthbeKitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntFunction;

public final class TaskRunner implements Runnable {
    public final Object firstArg;
    public final int kind;
    public final Object secondArg;
    public final Object thirdArg;

    public TaskRunner(Object firstArg, Object secondArg, Object thirdArg, final int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    // Each kind reads the three arguments as the types its case casts them to.
    @Override
    public final void run() {
        // Kind 0 and every value not listed below fall into the default case.
        switch (this.kind) {
            default: {
                ((ConnectionsActivity) this.firstArg).scrollToView((ScrollView) this.secondArg, (View) this.thirdArg);
                return;
            }
            case 9: {
                ((ConnectionsActivity) this.firstArg).scrollToView((ScrollView) this.secondArg, (EditText) this.thirdArg);
                return;
            }
            case 8: {
                // The selected index picks the value-field hint and the label text.
                final int n = ((int[]) this.firstArg)[0];
                final TextView editText = (EditText) this.secondArg;
                final TextView textView = (TextView) this.thirdArg;
                if (n == 0) {
                    editText.setHint("192.0.2.0/24 or 2001:db8::/32");
                    textView.setText(R.string.rule_label_ip);
                    return;
                }
                if (n == 2) {
                    editText.setHint("tracker");
                    textView.setText(R.string.rule_label_keyword);
                    return;
                }
                editText.setHint("example.com");
                textView.setText(R.string.rule_label_domain);
                return;
            }
            case 7: {
                final NativeTun nativeTun = (NativeTun) this.secondArg;
                final NativeVpnService nativeVpnService = (NativeVpnService) this.firstArg;
                final long[] lineHealth;
                try {
                    // A failing health read ends this run quietly, with no state change.
                    lineHealth = nativeTun.lineHealth();
                } catch (final RuntimeException ex) {
                    return;
                }
                final TaggedDispatcher ref = (TaggedDispatcher) this.thirdArg;
                int n;
                // Only a four-element sample is used. The previous sample is kept in the
                // dispatcher's target and replaced by a copy of the new one.
                if (lineHealth != null && lineHealth.length == 4) {
                    final long[] target = (long[]) ref.target;
                    ref.target = lineHealth.clone();
                    // Bit 1 comes from comparing the previous and new samples. Bit 2 is set when
                    // element 3 changed, for example from 5 to 6. On the first sample the previous
                    // one is null, so bit 2 cannot be set.
                    n = NativeTun.lineFailing(target, lineHealth) ? 1 : 0;
                    if (target != null && lineHealth[3] != target[3]) {
                        n |= 2;
                    }
                } else {
                    n = 0;
                }
                // If both bits are set, onStopping is reported before onRunning.
                if ((n & 0x2) != 0x0) {
                    nativeVpnService.onStopping();
                }
                if ((n & 0x1) != 0x0) {
                    nativeVpnService.onRunning();
                }
                return;
            }
            case 6: {
                final NativeVpnService nativeVpnService = (NativeVpnService) this.firstArg;
                final CallbackAdapter adapter = (CallbackAdapter) this.secondArg;
                final VpnServiceConfigurer configurer = (VpnServiceConfigurer) this.thirdArg;
                List<String> routes;
                try {
                    final NthbeNativeVpnService service = configurer.service;
                    final NativeMeshRuntime runtime = service.meshRuntime;
                    List meshRoutes;
                    // Without a mesh runtime there are no routes and the run ends at the null
                    // check below.
                    if (runtime == null) {
                        meshRoutes = null;
                    } else {
                        meshRoutes = NthbeNativeVpnService.meshGatewayRoutes(runtime);
                    }
                    if (meshRoutes != null) {
                        // The exported gateway routes are refreshed whenever mesh routes are
                        // obtained, even if they lead to no restart.
                        NthbeNativeVpnService.exportedGatewayRoutes = meshRoutes;
                    }
                    if (meshRoutes == null) {
                        routes = null;
                    } else {
                        final ArrayList localRoutes = service.localIpv4Networks();
                        final String[] array = NativeMeshTraversal.gatewayRoutes(
                                NthbeKitHelper.toStringArray(meshRoutes),
                                NthbeKitHelper.toStringArray(localRoutes));
                        // An empty result becomes an immutable empty list; otherwise the array is
                        // copied into a mutable list.
                        if (array.length == 0) {
                            routes = Collections.emptyList();
                        } else {
                            routes = new ArrayList<>(Arrays.asList(array));
                        }
                    }
                } catch (final RuntimeException ex) {
                    return;
                }
                final long elapsedRealtime = SystemClock.elapsedRealtime();
                final Object staticLock = NativeVpnService.staticLock;
                // Restart only once the same new route set is seen twice and the last restart is 30 s old.
                synchronized (staticLock) {
                    // A sessionSeq of 0 means no restart has been recorded, so the 30-second wait
                    // does not apply.
                    final long sessionSeq = NativeVpnService.sessionSeq;
                    if (routes == null) {
                        return;
                    } else if (routes.equals(adapter.primary)) {
                        adapter.secondary = null;
                        return;
                    } else if (!routes.equals(adapter.secondary)) {
                        adapter.secondary = new ArrayList<>(routes);
                        return;
                    } else if (sessionSeq != 0L && elapsedRealtime - sessionSeq < 30000L) {
                        return;
                    }
                    // The restart time is stamped inside the lock, so a concurrent run sees it and
                    // holds off.
                    NativeVpnService.sessionSeq = elapsedRealtime;
                }
                // Listeners hear the old and new routes outside the lock, and then the service is
                // asked to stop.
                nativeVpnService.onRoutesChanged((List) adapter.primary, routes);
                nativeVpnService.requestStop();
                return;
            }
            case 5: {
                final ConnectQueue queue = (ConnectQueue) this.firstArg;
                final RuntimeException error = (RuntimeException) this.secondArg;
                final QueuedTask attempt = (QueuedTask) this.thirdArg;
                final MainViewModel viewModel = queue.host.controller;
                // No message is shown for a stale attempt, or when handleSessionEnded takes the
                // error.
                if (attempt.epoch == viewModel.sessionEpoch && !viewModel.handleSessionEnded(error)) {
                    final boolean apiError = error instanceof NetworkException;
                    if (apiError) {
                        Log2.debug("Rule change failed: %s", MainViewModel.messageOrName(error));
                    }
                    final Application application = viewModel.getApplication();
                    final IntFunction<String> function = id -> application.getString(id);
                    // NetworkException and UnsupportedVersionException get a resource-based
                    // message through errorMessage. Any other error shows its message or class
                    // name, and only NetworkException is logged.
                    final String message = !apiError && !(error instanceof UnsupportedVersionException)
                            ? MainViewModel.messageOrName(error)
                            : MainViewModel.errorMessage(error, function);
                    viewModel.postToMain(new ShowMessageTask(4, viewModel, message));
                }
                // Cleared and drained even for stale or handled failures, so one failed attempt
                // cannot stall the queue.
                queue.running = false;
                queue.drainQueue();
                return;
            }
            case 4: {
                final ConnectQueue queue = (ConnectQueue) this.firstArg;
                final QueuedTask attempt = (QueuedTask) this.secondArg;
                final Object prefs = this.thirdArg;
                if (attempt.epoch == queue.host.controller.sessionEpoch) {
                    // afterMain runs on this thread before the queue is marked pending.
                    final Runnable action = attempt.afterMain;
                    if (action != null) {
                        action.run();
                    }
                    queue.pending = true;
                    final Runnable followUp = attempt.task;
                    if (followUp != null) {
                        // The follow-up is stored with the attempt's epoch, so it can later be
                        // matched to its session.
                        queue.pendingTask = followUp;
                        queue.pendingGeneration = attempt.epoch;
                    }
                    final ServerSummary displayPrefs = (ServerSummary) prefs;
                    final MainViewModel viewModel = queue.host.controller;
                    // refreshSeq is bumped before the summary assignment is posted to the main
                    // thread.
                    viewModel.refreshSeq += 1L;
                    viewModel.postToMain(new ModelAssignConsumer(displayPrefs, 1));
                }
                // As for failures, the queue always moves on whether or not the attempt was
                // current.
                queue.running = false;
                queue.drainQueue();
                return;
            }
            case 3: {
                final Task task = (Task) this.secondArg;
                final AccountCore accountCore = (AccountCore) this.firstArg;
                try {
                    // Any throwable, including an Error, is posted to the account handler as a
                    // kind 4 DispatchTask for the callback; success posts nothing.
                    task.run();
                } catch (final Throwable e) {
                    accountCore.handler.post(new DispatchTask((Callback) this.thirdArg, 4, e));
                }
                return;
            }
            case 2: {
                // The result is delivered only while the update task is still live; otherwise it
                // is dropped.
                if (((NativeAppUpdate.Task) this.firstArg).live()) {
                    ((Callback) this.secondArg).onSuccess(this.thirdArg);
                }
                return;
            }
            case 1: {
                // The failure is likewise dropped once the update task is no longer live.
                if (((NativeAppUpdate.Task) this.firstArg).live()) {
                    ((Callback) this.secondArg).onFailure((Throwable) this.thirdArg);
                }
                return;
            }
        }
    }
}
