/*
 * Drives the account screens through their views as a person would, with texts resolved from
 * string resources. find walks the shown view tree depth first and returns the first match,
 * matching a field by its hint and passing over views without a click listener when a clickable
 * one is asked for. click and type build on find, and click settles the main looper after each
 * press so that posted work runs. otherDevice acts as a second device on the same account, through
 * the core that the last launch created. Each test launches the application anew, so a relaunch
 * shows what a fresh start makes of an account changed elsewhere.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeFileLog;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryHandle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The sign-in form's own checks and the sign-up as the screen runs them; the paths of an account
 * another device signs in to.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    /** The application started the native file log; the next test class starts without it. */
    @After
    public void stopFileLog() {
        NativeFileLog.stop();
    }


    static String text(Activity activity, int id) {
        return activity.getString(id);
    }

    /** The shown view with this text (a field by its hint), clickable when asked. */
    static TextView find(View view, String text, boolean clickable) {
        // A hidden view is skipped together with all of its children, so text on an inactive page
        // never matches.
        if (!view.isShown()) return null;
        // When clickable is asked for, a label with the same text as a button is passed over, and
        // the search continues into its siblings.
        if (view instanceof TextView && (!clickable || view.hasOnClickListeners())) {
            TextView shown = (TextView) view;
            // A field is matched by its hint, so it is found even after a value has been typed
            // into it.
            CharSequence value = view instanceof EditText ? shown.getHint() : shown.getText();
            if (value != null && value.toString().equals(text)) return shown;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int id) {
        TextView view = find(activity.getWindow().getDecorView(), text(activity, id), true);
        // On failure the message lists every shown text, to show which page was actually open.
        assertTrue("shown: " + text(activity, id) + " in " + StartRunner.texts(activity), view != null);
        view.performClick();
        StartRunner.settle();
    }

    static void type(Activity activity, int hint, String value) {
        TextView field = find(activity.getWindow().getDecorView(), text(activity, hint), false);
        assertTrue("field: " + text(activity, hint), field instanceof EditText);
        field.setText(value);
    }

    static void assertShows(Activity activity, String text) {
        List<String> texts = StartRunner.texts(activity);
        assertTrue(text + " in " + texts, texts.contains(text));
    }

    @Test
    public void formChecksThenSignUpSignsIn() throws Exception {
        NthbeNativeAccountBackend.sharedBackend = null;
        Activity activity = StartRunner.launch();
        // Every launch first shows the consent, and the form is reached only after accepting it.
        click(activity, R.string.screen_consent_accept);

        click(activity, R.string.screen_sign_in);
        // Signing in with both fields empty shows the form's own error.
        assertShows(activity, text(activity, R.string.credentials_required));

        click(activity, R.string.screen_no_account);
        type(activity, R.string.screen_email, "form@mail.example");
        type(activity, R.string.screen_password, "secret-1");
        type(activity, R.string.screen_password_confirm, "secret-2");
        click(activity, R.string.screen_register);
        // The two passwords differ, so the form stops before any sign-up reaches the service.
        assertShows(activity, text(activity, R.string.passwords_mismatch));

        type(activity, R.string.screen_password_confirm, "secret-1");
        click(activity, R.string.screen_register);
        // With matching passwords the sign-up succeeds and the screen moves on to the pages.
        assertShows(activity, text(activity, R.string.screen_page_overview));
    }

    /** Registers the account through the form; the screen then shows the pages. */
    static Activity register(String email) throws Exception {
        Activity activity = StartRunner.launch();
        click(activity, R.string.screen_consent_accept);
        click(activity, R.string.screen_no_account);
        type(activity, R.string.screen_email, email);
        type(activity, R.string.screen_password, "secret-1");
        type(activity, R.string.screen_password_confirm, "secret-1");
        click(activity, R.string.screen_register);
        return activity;
    }

    /** Another device of the account registers it, or takes "Reset devices and sign in". */
    static void otherDevice(String email, boolean reset) {
        // This is the core the last launch created, so a launch must come first; before one, the
        // field may be null.
        AccountCore core = NthbeNativeAccountBackend.sharedBackend;
        try (NativeVersionClient other = new NativeVersionClient();
             RecoveryHandle handle = core.submit((transport, names, values) -> reset
                     ? other.prepareDeviceReset(email.getBytes(), "secret-1".getBytes(), transport, fd -> true, names, values)
                     : other.authenticate(2, email.getBytes(), "secret-1".getBytes(), transport,
                             AccountCore.MAX_RESPONSE_BYTES, fd -> true, names, values), false)) {
            assertEquals(0, handle.result.status);
        }
    }

    @Test
    public void aSessionEndedByAnotherDeviceEndsTheNextStartOnTheSignInForm() throws Exception {
        register("ended@mail.example");
        otherDevice("ended@mail.example", true);
        // A fresh start, so what it shows comes from the stored session being checked against the
        // service.
        Activity restarted = StartRunner.launch();
        assertShows(restarted, text(restarted, R.string.screen_email));
        assertShows(restarted, "The session has ended");
    }

    @Test
    public void theDevicesDialogShowsTheFailureOfAnEndedSession() throws Exception {
        Activity activity = register("devices@mail.example");
        otherDevice("devices@mail.example", true);
        StartRunner.clickText(activity, StartRunner::settle, text(activity, R.string.devices_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(StartRunner.find(dialog.getWindow().getDecorView(), "The session has ended"));
        // The loading text is gone, so the dialog shows the failure rather than staying on its
        // loading state.
        assertNull(StartRunner.find(dialog.getWindow().getDecorView(), text(activity, R.string.loading)));
        // The screen behind it is signed out with the same message.
        assertShows(activity, "The session has ended");
    }

    @Test
    public void theDeviceLimitScreensSignInLeadsBackToTheForm() throws Exception {
        Activity activity = StartRunner.launch();
        // The account is registered from another device before this device ever signs in, so its
        // first sign-in meets the device limit.
        otherDevice("limit@mail.example", false);
        StartRunner.signIn(activity, StartRunner::settle, "limit@mail.example", "secret-1");
        assertShows(activity, text(activity, R.string.reset_devices));
        click(activity, R.string.screen_sign_in);
        assertShows(activity, text(activity, R.string.screen_no_account));
        // Signing in from the limit screen returns to the form, and the reset option is no longer
        // shown.
        assertFalse(StartRunner.shown(activity, R.string.reset_devices));
    }
}
