/*
 * Looks up the VPN service's current tunnel and, if one exists, runs a cancellable capture export
 * into a "nthbe-capture" directory under the app cache. The run registers an ExportCancel with the
 * runtime bridge for the length of the export, so the export can be cancelled while it runs. It
 * turns the app filter into matching app ids, converts the time-zone offset and mode codes, and
 * calls the tunnel's exporter. The result is posted to the main handler whether the export
 * succeeded, failed or was skipped.
 */
package app.icons;

import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbekit.AndroidAppLabels;
import com.evvivo.nthbekit.ExportCancel;
import com.evvivo.nthbekit.NativeTun;
import app.vpn.task.DispatchTask;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

/** Exports the running tunnel's captured flows to a cache file, filtered by app,
    source kind, protocol and mode, and hands the file (or null) to the callback
    on the main thread. */
public final class CaptureExportTask implements Runnable {
    public final String appFilter;
    public final int sourceKind;
    public final int protocol;
    public final int mode;
    public final Consumer<File> onComplete;

    /**
     * The parameters map to fields in a different order from their declaration: i is the source
     * kind, flags is the mode, joined is the app filter and duration is the callback.
     */
    public CaptureExportTask(int i, int protocol, int flags, String joined,
                      Consumer<File> duration) {
        this.appFilter = joined;
        this.sourceKind = i;
        this.protocol = protocol;
        this.mode = flags;
        this.onComplete = duration;
    }

    @Override
    public void run() {
        String appFilter = this.appFilter;
        int sourceKind = this.sourceKind;
        int protocol = this.protocol;
        int mode = this.mode;
        var onComplete = this.onComplete;
        // With no running service or no current tunnel, no export is tried, file stays null, and
        // the callback still gets null.
        NthbeNativeVpnService service = NthbeNativeVpnService.instance;
        NativeTun tun2 = service == null ? null : service.currentTun;
        File file = null;
        if (tun2 != null) {
            ExportCancel cancel = new ExportCancel();
            // Published before any work starts and cleared in the finally block, so the cancel
            // handle is visible only while this export runs.
            NthbeNativeRuntimeBridge.activeCaptureExport = cancel;
            try {
                File st = new File(NthbeApplication.appContext.getCacheDir(), "nthbe-capture");
                // mkdirs is tried only when the directory is missing; if it fails, the IOException
                // lands in the catch below and the result is null.
                if (!st.isDirectory() && !st.mkdirs()) throw new IOException("No export directory");
                AndroidAppLabels launchIntent = NthbeNativeRuntimeBridge.getAppLabels();
                int[] k = appFilter == null || appFilter.trim().isEmpty()
                    ? null : launchIntent.search(appFilter);
                var rus = Locale.ROOT;
                long now = System.currentTimeMillis();
                // The default zone's offset from UTC at this moment, in seconds; for example,
                // UTC+2 gives 7200000 ms / 1000 = 7200.
                int offset = TimeZone.getDefault().getOffset(now) / 1000;
                int op = NthbeNativeRuntimeBridge.transportProtocolCode(sourceKind, protocol);
                // Remaps the mode: 1→1, 2→3, 3→2, 4→4, and any other value→0.
                int toz = mode == 1 ? 1 : (mode == 2 ? 3 : (mode == 3 ? 2 : (mode == 4 ? 4 : 0)));
                // sourceKind, mode and protocol index enum value arrays, so each must lie within
                // its enum's range. An out-of-range value throws inside the try and yields null.
                // Names are lowercased with Locale.ROOT so the result does not depend on the
                // device locale.
                file = tun2.exportCaptureFile(st, offset, op, toz, sourceKind == 1 ? 1 : 0,
                    NthbeNativeRuntimeBridge.normalizeDomain(appFilter), k == null || k.length == 0 ? null : k,
                    "nthbe-android-flow-metadata",
                    ConnectionFilter.values()[sourceKind].name().toLowerCase(rus),
                    RouteAction.values()[mode].name().toLowerCase(rus),
                    StatusFilter.values()[protocol].name().toLowerCase(rus),
                    appFilter == null ? "" : appFilter, launchIntent, 0, cancel);
            } catch (IOException | RuntimeException e) {
                // A failed export hands over no file.
                file = null;
            } finally {
                // Unregistered before close, so the bridge never holds a handle that is already
                // closed.
                NthbeNativeRuntimeBridge.activeCaptureExport = null;
                cancel.close();
            }
        }
        // Handed over through DispatchTask with kind 5, so the callback runs on the main thread.
        NthbeNativeRuntimeBridge.mainHandler.post(new DispatchTask(onComplete, 5, file));
    }
}
