package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.account.AccountCore;
import app.account.ServerSelectJob;
import app.dispatch.TaggedDispatcher;
import callbacks.Callback;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbekit.service.PaidAccounts;
import com.evvivo.nthbekit.service.ServiceStandIn;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The MESH page's jobs, from its controls through the view model, the bridges and the VPN service's mesh runtime. */
@RunWith(RobolectricTestRunner.class)
public class MeshPageTest {
    private NthbeActivity activity;
    private ServiceController<NthbeNativeVpnService> service;

    @Before
    public void signIn() throws Exception {
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
        PaidAccounts.create("mesh@example.org", "secret-1", 101, 30);
        activity = (NthbeActivity) StartRunner.launch();
        click(R.string.screen_consent_accept);
        type(R.string.screen_email, "mesh@example.org");
        type(R.string.screen_password, "secret-1");
        click(R.string.screen_sign_in);
        await(() -> shown(R.string.screen_connect));
        activity.viewModel.fetchServers(true);
        await(() -> !activity.viewModel.currentState().routes.isEmpty());
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) activity.viewModel.backendHolder.target;
        AtomicReference<Object> chosen = new AtomicReference<>();
        Callback callback = new Callback() {
            public void onSuccess(Object result) { chosen.set(Boolean.TRUE); }
            public void onFailure(Throwable t) { chosen.set(t); }
        };
        AccountCore.execute(backend.sharedAccount, new ServerSelectJob(backend, 101L, TaggedDispatcher.readOutboundMode(), callback), callback);
        await(() -> chosen.get() != null);
        assertEquals(Boolean.TRUE, chosen.get());
    }

    @After
    public void forget() {
        ServiceStandIn.reset();
        NthbeNativeAccountBackend.sharedBackend = null;
    }

    @Test
    public void meshOnStartsTheMeshAlone() throws Exception {
        click(R.string.screen_page_mesh);
        click(R.string.screen_page_mesh);
        System.out.println("DBG " + StartRunner.texts(activity) + " " + activity.viewModel.currentState().screen + " enabled=" + activity.viewModel.currentState().platform.enabled + " pref=" + activity.viewModel.settingsStore.isMeshEnabled());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        grantVpnConsent();
        runStartedService();
        await(() -> NthbeNativeVpnService.instance != null && NthbeNativeVpnService.instance.meshRuntime != null);
        System.out.println(StartRunner.texts(activity));
    }

    private void grantVpnConsent() {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("VPN consent asked", consent);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        StartRunner.settle();
    }

    private void runStartedService() {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull("service started", started);
        service = Robolectric.buildService(NthbeNativeVpnService.class, started).create().startCommand(0, 1);
        settle();
    }

    private void settle() {
        StartRunner.settle();
        boolean stopped = shadowOf(activity.getApplication()).getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            StartRunner.settle();
        }
    }

    private boolean shown(int text) {
        return StartRunner.texts(activity).contains(activity.getString(text));
    }

    private void click(int text) {
        await(() -> find(activity.getWindow().getDecorView(), activity.getString(text)) != null);
        find(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
        settle();
    }

    private void type(int hint, String value) {
        await(() -> find(activity.getWindow().getDecorView(), activity.getString(hint)) != null);
        ((EditText) find(activity.getWindow().getDecorView(), activity.getString(hint))).setText(value);
    }

    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) settle();
        assertTrue(StartRunner.texts(activity).toString(), condition.getAsBoolean());
    }

    /** The last shown view with the text (a switch comes after the tab of the same text). */
    private static View find(View view, String text) {
        View found = null;
        if (view instanceof TextView && view.isShown() && (text.contentEquals(((TextView) view).getText())
                || view instanceof EditText && text.contentEquals(((EditText) view).getHint()))) found = view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View inner = find(group.getChildAt(i), text);
                if (inner != null) found = inner;
            }
        }
        return found;
    }
}
