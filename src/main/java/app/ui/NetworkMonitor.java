/*
 * Turns network capability updates into a connection status label and a validity flag, then writes
 * them, with a reachability detail and flag, to two rows of the ConnectionsActivity reached
 * through host.owner. onCapabilities picks the label and, when the network has internet
 * capability, starts a probe; startProbe runs a ProbeTask on a single background thread. The
 * probing flag keeps a second probe from starting while one is out. stop clears that flag,
 * increments generation, removes the pending timeoutTask and unregisters the callback. Nothing
 * happens in onCapabilities or startProbe unless registered is true.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import app.icons.NamedThreadFactory;

import com.evvivo.nthbe.android.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Tracks network capabilities and probes reachability, feeding two display rows. */
public final class NetworkMonitor {
    public final Context context;
    public final StringSetter host;
    /**
     * Main-thread handler; stop removes timeoutTask from its queue.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so probes run off the main thread and one at a time.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(7));
    public boolean registered;
    /**
     * Each probe gets the value current at launch; stop increments it, so after a stop a probe's
     * value no longer matches this field.
     */
    public int generation;
    public NetworkWatcher networkCallback;
    public boolean validated;
    /**
     * Set by startProbe and cleared by stop; while it is true, startProbe returns without starting
     * another probe.
     */
    public boolean probing;
    public String status;
    public String detail = "-";
    public boolean reachable;

    public static final String[] DNS_SERVERS = {
        "1.1.1.1",
        "223.5.5.5"
    };

    public NetworkMonitor(Context context, StringSetter host) {
        this.context = context.getApplicationContext();
        this.host = host;
        // Shown until the first onCapabilities call replaces it.
        this.status = this.context.getString(R.string.nthbe_normal);
    }

    /**
     * The runnable that stop removes from the main handler.
     */
    public final TimeoutTask timeoutTask = new TimeoutTask(8, this);

    /** Drops the callback and invalidates any probe still in flight. */
    public final void stop() {
        // Calling stop when not registered does nothing, so a second call has no effect.
        if (!registered) {
            return;
        }
        registered = false;
        ++generation;
        probing = false;
        handler.removeCallbacks(timeoutTask);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity != null && networkCallback != null) {
            // Any RuntimeException from unregistering is swallowed, and the reference below is
            // cleared either way.
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        networkCallback = null;
    }

    public final void onCapabilities(NetworkCapabilities capabilities) {
        if (!registered) {
            return;
        }
        // Null capabilities count as having no internet.
        boolean nowValidated =
                capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // True only on a change from no internet to internet, so a probe starts at that moment
        // even if one is marked in flight.
        boolean justBecameValid = nowValidated && !this.validated;
        this.validated = nowValidated;
        // Transports are checked in order Wi-Fi, cellular, Ethernet, then a generic network label;
        // a network reporting both Wi-Fi and cellular shows Wi-Fi. Without internet capability the
        // label is the invalid-connection text.
        this.status =
                nowValidated && capabilities != null
                        ? capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                ? context.getString(R.string.nthbe_status_connection_wifi)
                                : capabilities.hasTransport(
                                                NetworkCapabilities.TRANSPORT_CELLULAR)
                                        ? context.getString(R.string.nthbe_status_connection_cellular)
                                        : capabilities.hasTransport(
                                                        NetworkCapabilities
                                                                .TRANSPORT_ETHERNET)
                                                ? context.getString(
                                                        R.string.nthbe_status_connection_ethernet)
                                                : context.getString(
                                                        R.string.nthbe_network)
                        : context.getString(R.string.nthbe_status_connection_invalid);
        // Losing internet resets detail and reachable right away but leaves probing as it is.
        if (!nowValidated) {
           detail = "-";
           reachable = false;
        } else if (justBecameValid || !probing) {
            // startProbe repeats its own guards, so it still returns early if probing is set.
            startProbe();
        }
        // Runs on every accepted update, even when nothing changed.
        pushToUi();
    }

    public final void pushToUi() {
        ConnectionsActivity owner = host.owner;
        owner.updateRow(owner.statusRow, this.status, this.validated);
        owner.updateRow(owner.detailRow, this.detail, reachable);
    }

    public final void startProbe() {
        // A probe needs registration and internet capability, and none may be in flight.
        if (!registered || !validated || probing) {
            return;
        }
        probing = true;
        // Captured before the task is queued, so the task holds the generation of the moment it
        // was started.
        int myGeneration = generation;
        executor.execute(new ProbeTask(myGeneration, 0, this));
    }
}
