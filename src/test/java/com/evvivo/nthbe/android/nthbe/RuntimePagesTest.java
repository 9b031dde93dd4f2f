package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.callbacks.DiagnosticsExportTask;
import app.callbacks.MainViewModel;
import app.callbacks.TunnelTask;
import app.dispatch.TaggedDispatcher;
import app.ui.MainClickListener;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.core.NthbeNativeFileLog;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbekit.NthbeKitHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.Log2;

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

    @Test
    public void fileLogStartsWithTheApplication() throws Exception {
        StartRunner.launch();
        Log2.info("%s", "pages file log line");
        com.evvivo.nthbekit.NativeFileLog.flush();
        StringBuilder logged = new StringBuilder();
        File[] files = NthbeNativeFileLog.directory(NthbeApplication.appContext).listFiles();
        assertNotNull(files);
        for (File file : files) {
            if (file.isFile()) logged.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(logged.toString(), logged.toString().contains("pages file log line"));
    }

    @Test
    public void diagnosticsExportIsSharedAsText() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        MainViewModel model = activity.viewModel;
        model.backgroundExecutor.execute(new DiagnosticsExportTask(model.pendingCount, model, "en"));
        StartRunner.settle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evvivo.nthbe.android.diagnostics", uri.getAuthority());
        File exported = new File(new File(activity.getCacheDir(), "nthbe-diagnostics"), uri.getLastPathSegment());
        String text = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("stopped"));
    }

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
        assertNotNull(model.settingsStore.snapshotMethod);
        assertNull(NthbeNativeRuntimeBridge.snapshot(0, 0, 0, "", 100));
        assertFalse(NthbeNativeRuntimeBridge.controlCapture(true, false));

        new MainClickListener(activity.rootView, 14).onClick(activity.rootView);
        assertEquals(activity.getString(R.string.capture_nothing_to_export), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void meshNamesAreNormalisedAndCut() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        MainViewModel model = activity.viewModel;
        assertTrue(model.settingsStore.meshSupported);
        StringBuilder longName = new StringBuilder("  my\tphone ");
        for (int i = 0; i < 80; i++) longName.append('x');
        String name = (String) model.settingsStore.normalizeMeshDeviceNameMethod.invoke(null, longName.toString());
        assertEquals(63, name.length());
        assertTrue(name, name.startsWith("my phone x"));
    }

    @Test
    public void ruleLineIsNormalisedOrRefused() throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        TaggedDispatcher dispatcher = activity.rootView.dispatcher;
        assertEquals("DOMAIN-SUFFIX,example.com,PROXY", NthbeKitHelper.buildRule(1, " Example.com ", 1, dispatcher::invokeStringHook));
        assertEquals("", NthbeKitHelper.buildRule(0, "example.com", 0, dispatcher::invokeStringHook));
    }
}
