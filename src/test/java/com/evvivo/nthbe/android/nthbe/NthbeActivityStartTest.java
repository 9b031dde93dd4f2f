/*
 * Checks the first screen of a fresh launch: the privacy consent title shows, and after accept is
 * clicked the accept label is gone while the email field and the sign-in button are shown.
 */
package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher shows the privacy consent first; accepting it leads to the sign-in form. */
@RunWith(RobolectricTestRunner.class)
public class NthbeActivityStartTest {

    @Test
    public void consentThenSignInForm() throws Exception {
        Activity activity = StartRunner.launch();
        String accept = activity.getString(R.string.screen_consent_accept);
        List<String> shown = StartRunner.texts(activity);
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.screen_consent_title)));

        // The view showing the accept text is clicked directly, then settle lets the next screen
        // be drawn before the texts are read again.
        StartRunner.find(activity.getWindow().getDecorView(), accept).performClick();
        StartRunner.settle();

        shown = StartRunner.texts(activity);
        assertFalse(shown.toString(), shown.contains(accept));
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.screen_email)));
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.screen_sign_in)));
    }
}
