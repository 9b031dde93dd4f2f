package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import app.account.ConnectionStatus;
import app.callbacks.StatusSupplier;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.service.ServiceStandIn;
import app.ui.ToggleListener;
import android.os.Build;
import org.robolectric.util.ReflectionHelpers;
import runtime.NthbeBridgeGateway;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import com.evvivo.nthbekit.NativeTun;
import com.evvivo.nthbekit.engine.ShadowVpnServiceBuilder;
import java.nio.ByteBuffer;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import app.callbacks.DiagnosticsExportTask;
import app.callbacks.MainViewModel;
import app.callbacks.TunnelTask;
import app.ui.MainClickListener;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.core.NthbeNativeFileLog;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.Log2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The runtime pages as the main screen reaches them: through the view model's gateway to
 * core/NthbeNativeRuntimeBridge and the kit, to the engine and service stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimePagesTest {

    /** FileProvider keeps each authority's roots for the process; every test has its own data dir. */
    @Before
    public void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The shared account and the service stand-in live for the process; the next test starts signed out. */
    @After
    public void signedOut() {
        // Dropping the static backend makes the next launch build a new one instead of reusing
        // this test's signed-in account.
        NthbeNativeAccountBackend.sharedBackend = null;
        ServiceStandIn.reset();
    }

    /**
     * The log line has to reach a file, not only memory, so the test reads the log directory from
     * disk after writing.
     */
    @Test
    public void fileLogStartsWithTheApplication() throws Exception {
        StartRunner.launch();
        Log2.info("%s", "pages file log line");
        StringBuilder logged = new StringBuilder();
        // Every regular file in the log directory is appended to one buffer, so the check passes
        // whichever file the line went to; subdirectories are skipped.
        File[] files = NthbeNativeFileLog.directory(NthbeApplication.appContext).listFiles();
        assertNotNull(files);
        for (File file : files) {
            if (file.isFile()) logged.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // The whole log text is the assertion message, so a failure shows what was written
        // instead.
        assertTrue(logged.toString(), logged.toString().contains("pages file log line"));
    }

    /**
     * The log line written before the export must show up in the exported text, which shows that
     * the export reads the live log.
     */
    @Test
    public void diagnosticsExportIsSharedAsText() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        MainViewModel model = activity.viewModel;
        Log2.info("%s", "before the diagnostics export");
        // The export task is handed to the model's own background executor, the same path the app
        // uses, and settle() then runs it and the main-thread work it posts.
        model.backgroundExecutor.execute(new DiagnosticsExportTask(model.pendingCount, model, "en"));
        StartRunner.settle();

        // A successful export starts a chooser that wraps the real share intent in EXTRA_INTENT,
        // so the type and stream are read from the inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evvivo.nthbe.android.diagnostics", uri.getAuthority());
        // The content URI's last segment names the file under the cache's nthbe-diagnostics
        // folder, so the test reads the bytes directly instead of going through the provider.
        File exported = new File(new File(activity.getCacheDir(), "nthbe-diagnostics"), uri.getLastPathSegment());
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        // "stopped" is expected because no tunnel was started in this test.
        assertTrue(text, text.contains("stopped") && text.contains("before the diagnostics export"));
    }

    /**
     * The export is queued and a TunnelTask is then run directly on the test thread, before
     * settle() lets the queued work finish; the test expects no chooser to start and the paused
     * flag to stay false.
     */
    @Test
    public void diagnosticsExportCancelledSharesNothing() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        MainViewModel model = activity.viewModel;
        model.backgroundExecutor.execute(new DiagnosticsExportTask(model.pendingCount, model, "en"));
        new TunnelTask(model, 2).run();
        StartRunner.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(model.pausedFlag);
    }

    @Test
    public void withoutTunnelCaptureIsStoredAndNothingIsExported() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        MainViewModel model = activity.viewModel;
        // The bridge's snapshot method is found, so the null snapshot and the false capture
        // control below come from there being no tunnel, not from a missing method.
        assertNotNull(model.settingsStore.snapshotMethod);
        assertNull(NthbeNativeRuntimeBridge.snapshot(0, 0, 0, "", 100));
        assertFalse(NthbeNativeRuntimeBridge.controlCapture(true, false));

        // With no captured entries, the click shows the nothing-to-export toast and starts no
        // share.
        new MainClickListener(activity.rootView, 14).onClick(activity.rootView);
        assertEquals(activity.getString(R.string.capture_nothing_to_export), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void meshNamesAreNormalisedAndCut() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        MainViewModel model = activity.viewModel;
        // Mesh support is checked first so a failure here is not mistaken for a failure in the
        // normalising.
        assertTrue(model.settingsStore.meshSupported);
        StringBuilder longName = new StringBuilder("  my\tphone ");
        for (int i = 0; i < 80; i++) longName.append('x');
        // The normaliser is a static method reached by reflection, hence the null receiver; the
        // input has leading and trailing spaces, a tab, and 80 trailing x's, 91 characters in all.
        String name = (String) model.settingsStore.normalizeMeshDeviceNameMethod.invoke(null, longName.toString());
        // The expected result is trimmed, has its tab turned into a space and is cut to 63
        // characters: "my phone " plus 54 x's.
        assertEquals(63, name.length());
        assertTrue(name, name.startsWith("my phone x"));
    }

    @Test
    public void meshUnsupportedBelowApi31AndBlockWithoutMeshReportsTheCode() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        MainViewModel model = activity.viewModel;
        // The SDK level is lowered to 30 only around building a new gateway, so its mesh support
        // check sees an API below 31.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            assertFalse(new NthbeBridgeGateway(activity).meshSupported);
        } finally {
            // The finally block sets the level to 35 even when the assertion fails, so the steps
            // below and later tests do not run at API 30.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }

        // The supplier is posted with no delay; the toast expected below fills the first format
        // with "Tablet" and a negative code, so the second format is not used on this path.
        model.runDelayed(0L, new StatusSupplier(model, true, "device-7", "Tablet", "%s not blocked (%d)", "%s is already blocked"));
        StartRunner.settle();
        // The pattern needs a minus sign followed by at least one digit inside the parentheses.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Tablet not blocked \\(-\\d+\\)"));
    }

    @Test
    public void runningTunnelFeedsTrafficAndCaptureExportIsSharedAsJson() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        MainViewModel model = activity.viewModel;
        // A null prepare result makes VpnService.prepare report consent as already given, so the
        // service can build a tunnel without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        NthbeNativeVpnService service = Robolectric.buildService(NthbeNativeVpnService.class).create().get();
        ParcelFileDescriptor descriptor = service.new Builder().addAddress("10.77.0.2", 32).establish();
        // MTU 1500; both callbacks answer true for every call.
        NativeTun tun = new NativeTun(descriptor, 1500, (protocol, source, sourcePort, destination, port) -> true, fd -> true);
        descriptor.close();
        // The notification is created before the service is told the tunnel is ready.
        service.createNotification();
        service.onTunnelReady(tun);
        tun.start();
        try {
            // The state the VPN service's listener hands the view model once the tunnel runs.
            model.setConnectionState(ConnectionState.RUNNING, false);
            new ToggleListener(activity.rootView, 0).onCheckedChanged(null, true);
            StartRunner.settle();
            ShadowVpnServiceBuilder.kernel().write(ByteBuffer.wrap(udp(new byte[] {(byte) 192, 0, 2, 7}, 443, 100)));
            // Up to five seconds are given for the first counter of the tunnel stats to reach 1,
            // polling every 10 ms; on timeout the loop just ends and the assertions below fail.
            long deadline = System.currentTimeMillis() + 5000;
            while (tun.stats()[0] < 1 && System.currentTimeMillis() < deadline) Thread.sleep(10);

            // Switching to the TRAFFIC page makes the model fill the traffic snapshot that the
            // following lines read.
            model.onScreenChanged(Screen.TRAFFIC);
            StartRunner.settle();
            TrafficSnapshot traffic = model.currentState().traffic;
            assertNotNull(traffic);
            // 128 is the whole packet: a 20-byte IPv4 header, an 8-byte UDP header and the
            // 100-byte body.
            assertEquals(128, traffic.uploadBytes);

            model.onScreenChanged(Screen.CAPTURE);
            StartRunner.settle();
            // One entry for the one packet sent above.
            assertEquals(1, model.currentState().traffic.entries.size());
            new MainClickListener(activity.rootView, 14).onClick(activity.rootView);
            StartRunner.settle();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertNotNull(chooser);
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/json", share.getType());
            Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
            File exported = new File(new File(activity.getCacheDir(), "nthbe-capture"), uri.getLastPathSegment());
            String json = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
            // The exported JSON has to carry the packet's destination address.
            assertTrue(json, json.contains("192.0.2.7"));
        } finally {
            // Stopping and closing the tunnel, clearing the service's static instance and setting
            // the status back to STOPPED happen even on failure, so later tests do not start with
            // a running tunnel.
            tun.requestStop();
            tun.close();
            NthbeNativeVpnService.instance = null;
            ConnectionStatus.setState(ConnectionState.STOPPED, false, false);
        }
    }

    /** An IPv4 UDP packet from the app's address with a body of the given size. */
    private static byte[] udp(byte[] destination, int port, int size) {
        return ByteBuffer.allocate(28 + size).put((byte) 0x45).put((byte) 0).putShort((short) (28 + size))
                .putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0).put(new byte[] {10, 77, 0, 2})
                .put(destination).putShort((short) 40000).putShort((short) port).putShort((short) (8 + size))
                .putShort((short) 0).put(new byte[size]).array();
    }
}
