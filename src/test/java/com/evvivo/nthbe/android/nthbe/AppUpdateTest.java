package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.io.File;

import androidx.appcompat.app.AlertDialog;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.nthbe.domain.UpdateCheckState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;

import com.evvivo.nthbekit.service.ServiceStandIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ui.ConnectionsActivity;

/** The app update: the check finds the stand-in's newer release, prompts, downloads the package and checks it. */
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
     * in every run); the package fails its check, and the prompt shows again with the failure.
     */
    @Test
    public void manualCheckPromptsAndTheUpdateIsFetchedAndChecked() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("update@service.example");
        ConnectionsActivity root = activity.rootView;
        assertEquals(UpdateCheckState.AVAILABLE, root.state.updateState);
        // The check at sign-in prompted already; Later closes that prompt.
        ((AlertDialog) root.updateDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartRunner.click(activity, StartRunner::settle, R.string.screen_page_settings);
        StartRunner.clickText(activity, StartRunner::settle, activity.getString(R.string.screen_check_update));
        AlertDialog prompt = (AlertDialog) root.updateDialog;
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertNotNull(StartRunner.find(prompt.getWindow().getDecorView(), "2.1.0 is available"));
        assertNotNull(StartRunner.find(prompt.getWindow().getDecorView(), "Faster server list"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 10 && root.state.updateInfo.status != UpdateStatus.FAILED; i++) StartRunner.settle();
        // The download host's package has the release's size and hash but is no signed APK:
        // the package check refuses it before PackageInstaller is asked. No package could pass:
        // the check wants the installed app's signing certificate, which is not to be had here.
        assertEquals(UpdateStatus.FAILED, root.state.updateInfo.status);
        assertTrue(new File(activity.getCacheDir(), "updates").isDirectory());
        AlertDialog failed = (AlertDialog) root.updateDialog;
        assertTrue(failed.isShowing());
        assertNotNull(StartRunner.find(failed.getWindow().getDecorView(),
                "Faster server list\n\nThe update failed:\nNot an Android package"));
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
