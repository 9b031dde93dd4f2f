package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.io.File;

import androidx.appcompat.app.AlertDialog;

import app.ui.ClickAction;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.nthbe.domain.UpdateCheckState;
import com.evvivo.nthbe.android.nthbe.domain.UpdateStatus;
import com.evvivo.nthbekit.service.DownloadHostStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui.ConnectionsActivity;

/** The app update: the check finds the stand-in's newer release, prompts, downloads the package and checks it. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void manualCheckPromptsAndTheUpdateIsFetchedAndChecked() throws Exception {
        DownloadHostStandIn.install();
        NthbeActivity activity = CatalogPagesTest.signedIn("update@service.example");
        ConnectionsActivity root = activity.rootView;
        assertEquals(UpdateCheckState.AVAILABLE, root.state.updateState);
        new ClickAction(root, 6).run();
        StartRunner.settle();
        AlertDialog prompt = (AlertDialog) root.updateDialog;
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals("2.1.0", root.state.updateInfo.versionName);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 10 && root.state.updateInfo.status != UpdateStatus.FAILED; i++) StartRunner.settle();
        // The download host's package has the release's size and hash but is no signed APK:
        // the package check refuses it before PackageInstaller is asked.
        assertEquals(UpdateStatus.FAILED, root.state.updateInfo.status);
        assertTrue(new File(activity.getCacheDir(), "updates").isDirectory());
    }
}
