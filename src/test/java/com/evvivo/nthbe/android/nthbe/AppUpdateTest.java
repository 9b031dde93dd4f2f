package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import androidx.appcompat.app.AlertDialog;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.nthbe.domain.UpdateCheckState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;

import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbekit.service.ServiceStandIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ui.ConnectionsActivity;

/** The app update: the check finds the stand-in's newer release, prompts, downloads the package, checks it and installs it. */
// A sandbox of its own (the extra instrumented name only keys it): the app's static state of
// these tests stays out of other test classes.
@Config(instrumentedPackages = "catalog.update")
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @After
    public void forget() {
        CatalogPagesTest.forgetAll();
    }

    /**
     * The check from the settings row offers the stand-in's release (the download host is in place
     * in every run); Update now asks to allow installs from this source, the system's settings allow
     * it, and back in the app the release's package (made and signed by the build) is downloaded,
     * passes the program's checks, is written to an installer session and committed; the system asks
     * the user to confirm, and its confirmation screen is started for that session.
     */
    @Test
    public void anAllowedUpdateReachesTheSystemsConfirmation() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("update@service.example");
        ConnectionsActivity root = activity.rootView;
        assertEquals(UpdateCheckState.AVAILABLE, root.state.updateState);
        // Installs from this app are not allowed yet (Robolectric keeps the setting from test to test).
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The check at sign-in prompted already; Later closes that prompt.
        ((AlertDialog) root.updateDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartRunner.click(activity, StartRunner::settle, R.string.screen_page_settings);
        StartRunner.clickText(activity, StartRunner::settle, activity.getString(R.string.screen_check_update));
        AlertDialog prompt = (AlertDialog) root.updateDialog;
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertNotNull(StartRunner.find(prompt.getWindow().getDecorView(), "2.1.0 is available"));
        assertNotNull(StartRunner.find(prompt.getWindow().getDecorView(), "Faster server list"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.settle();
        AlertDialog allow = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(StartRunner.findContaining(allow.getWindow().getDecorView(), activity.getString(R.string.install_permission_message)));
        allow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.settle();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.onPause();
        activity.onResume();
        StartRunner.await(activity, StartRunner::settle, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, confirmation.getAction());
        int session = confirmation.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        assertTrue(NativeAppUpdate.sessionCurrent(session));
        assertEquals(activity.getPackageName(),
                activity.getPackageManager().getPackageInstaller().getSessionInfo(session).getAppPackageName());
        assertEquals(UpdateStatus.INSTALLING, root.state.updateInfo.status);
    }

    /** A package signed by another key than the installed app's fails the program's signer check. */
    @Test
    public void aPackageOfAnotherKeyIsRefused() throws Exception {
        JSONObject release = ServiceStandIn.get().release();
        release.put("url", release.optString("url").replace(".apk", "-other-key.apk"));
        NthbeActivity activity = CatalogPagesTest.signedIn("other-key@service.example");
        ConnectionsActivity root = activity.rootView;
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ((AlertDialog) root.updateDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.await(activity, StartRunner::settle, () -> root.state.updateInfo.status == UpdateStatus.FAILED);
        assertNotNull(StartRunner.find(((AlertDialog) root.updateDialog).getWindow().getDecorView(),
                "Faster server list\n\nThe update failed:\nSigned by another certificate than the installed app"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * An automatic check prompts once per update: a release already prompted stays silent, unless
     * it is mandatory; a mandatory prompt shows the notes and the required note, has no "later"
     * and can't be cancelled.
     */
    @Test
    public void aPromptedUpdateStaysSilentUnlessItIsMandatory() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("nthbe_ui", 0).edit().putString("app_update_prompted", "2.1.0#590").commit();
        NthbeActivity activity = CatalogPagesTest.signedIn("again@service.example");
        assertEquals(UpdateCheckState.AVAILABLE, activity.rootView.state.updateState);
        assertNull(activity.rootView.updateDialog);
        activity.finish();
        StartRunner.settle();

        ServiceStandIn.get().release().put("mandatory", true);
        activity = (NthbeActivity) StartRunner.launch();
        AlertDialog prompt = (AlertDialog) activity.rootView.updateDialog;
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertNotNull(StartRunner.findContaining(prompt.getWindow().getDecorView(), "Faster server list"));
        assertNotNull(StartRunner.findContaining(prompt.getWindow().getDecorView(),
                activity.getString(com.evvivo.nthbe.android.R.string.update_required_note)));
        assertFalse(prompt.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(prompt).isCancelable());
    }
}
