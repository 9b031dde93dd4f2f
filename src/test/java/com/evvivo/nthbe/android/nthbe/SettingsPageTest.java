package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.ui.ClickAction;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbekit.NativeServiceRecovery;
import com.evvivo.nthbekit.ServiceRecoveryStats;
import com.evvivo.nthbekit.service.ServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ui.ConnectionsActivity;

/** The SETTINGS page of a signed-in account: appearance, language and feedback. */
// A sandbox of its own (the extra instrumented name only keys it): the app's static state of
// these tests stays out of other test classes.
@Config(instrumentedPackages = "catalog.settings")
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @After
    public void forget() {
        CatalogPagesTest.forgetAll();
    }

    /**
     * Depth-first search that checks the view itself before its children, which are taken in index
     * order; the first match wins and null means none in the whole tree.
     */
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Reached when the view is neither of the type nor a group holding a match, including a
        // group with no children.
        return null;
    }

    @Test
    public void appearanceIsKeptAndAppliedAtStart() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("look@service.example");
        activity.rootView.dispatcher.selectServer(Screen.SETTINGS);
        StartRunner.settle();
        // The row is found by its visible title, so changing that string changes what the test
        // clicks.
        CatalogPagesTest.click(activity, activity.getString(R.string.settings_module_title));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the list item at position 2 of the appearance picker; the stored value below shows
        // positions are saved as they are.
        picker.getListView().performItemClick(null, 2, 2);
        StartRunner.settle();
        assertEquals(2, activity.getSharedPreferences("nthbe_ui", 0).getInt("appearance", -1));
        activity.finish();
        StartRunner.settle();
        // The mode is set back to follow-system before the new launch, so the assertion sees only
        // what the app applies from the stored choice at start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        StartRunner.launch();
        // Position 2 stored as appearance is applied as night mode on.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void languageGoesToTheLocalesAndIsKept() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("lang@service.example");
        // The click action runs directly, without tapping a row, and shows the language picker.
        new ClickAction(activity.rootView, 5).run();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 2, 2);
        StartRunner.settle();
        // Position 2 has to reach both AppCompat's application locales and the app's own
        // preferences as the tag zh-CN.
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("zh-CN", activity.getSharedPreferences("nthbe_ui", 0).getString("language_tag", ""));
    }

    /** The language picked shows the pages in it: 繁體中文 in Traditional Chinese, then English in English again. */
    @Test
    public void theChosenLanguageShowsThePages() throws Exception {
        // The page title is checked in each language after each switch, so a page that kept the
        // old texts fails.
        NthbeActivity activity = chooseLanguage(CatalogPagesTest.signedIn("words@service.example"), "繁體中文");
        assertTrue(StartRunner.texts(activity).toString(), StartRunner.shown(activity, "設定"));
        activity = chooseLanguage(activity, "English");
        assertTrue(StartRunner.texts(activity).toString(), StartRunner.shown(activity, "Settings"));
    }

    /** Settings → Language → the language; gives the activity shown then (Android recreates it). */
    static NthbeActivity chooseLanguage(NthbeActivity activity, String language) {
        // Goes through the settings page and then the language row, which is found by its title in
        // the language currently shown.
        StartRunner.click(activity, StartRunner::settle, R.string.screen_page_settings);
        StartRunner.clickText(activity, StartRunner::settle, activity.getString(R.string.language_title));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is found by its visible label, so the caller names the language as the picker
        // writes it.
        shadowOf(picker.getListView()).clickFirstItemContainingText(language);
        StartRunner.settle();
        // Changing the locale recreates the activity, so the instance passed in is stale; the
        // first resumed activity is taken as the new one.
        return (NthbeActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    /** The feedback box holds at most 300 characters: a longer text is cut there and sent; an empty one is not sent. */
    @Test
    public void feedbackIsSentWithinItsLimitAndEmptyIsNot() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("talk@service.example");
        ConnectionsActivity root = activity.rootView;
        int before = ServiceStandIn.get().feedback.size();
        new ClickAction(root, 7).run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText box = first(dialog.getWindow().getDecorView(), EditText.class);
        // The dialog's first button is taken as the send button; with the box empty the dialog has
        // to stay open and nothing is sent.
        first(dialog.getWindow().getDecorView(), Button.class).performClick();
        StartRunner.settle();
        assertTrue(dialog.isShowing());
        assertEquals(before, ServiceStandIn.get().feedback.size());

        StringBuilder tooLong = new StringBuilder();
        // 301 characters, one more than the limit.
        for (int i = 0; i < 301; i++) tooLong.append('x');
        box.setText(tooLong);
        // The box itself keeps only 300 of them, so the cut happens while typing, not on send.
        assertEquals(300, box.getText().length());
        first(dialog.getWindow().getDecorView(), Button.class).performClick();
        StartRunner.settle();
        // A sent text closes the dialog and adds exactly one entry, which keeps the 300
        // characters.
        assertFalse(dialog.isShowing());
        assertEquals(before + 1, ServiceStandIn.get().feedback.size());
        assertEquals(300, ServiceStandIn.get().feedback.get(before).text.length());
    }

    /**
     * The settings rows say what they run: the diagnostics are shared, and the account is deleted
     * with its password. A wrong one is refused; after the deletion the sign-in form shows no
     * earlier error.
     */
    @Test
    public void theAccountIsDeletedWithItsPasswordFromTheSettings() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("gone@service.example");
        StartRunner.click(activity, StartRunner::settle, R.string.screen_page_settings);
        assertTrue(StartRunner.texts(activity).containsAll(java.util.List.of("Share diagnostics", "Delete account")));
        // A wrong password has to be refused with a toast and leave the account in place.
        deleteWith(activity, "wrong123");
        assertEquals("Wrong password", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // This deletion is expected to succeed, as the sign-in form with its Register control
        // appearing below shows.
        deleteWith(activity, "secret12");
        // Waits, settling in between, until the sign-in form shows, since the deletion ends
        // asynchronously.
        StartRunner.await(activity, StartRunner::settle, () -> StartRunner.shown(activity, "Register"));
        // The refusal from the first try must not be carried over onto the sign-in form.
        assertFalse(StartRunner.texts(activity).toString(), StartRunner.texts(activity).contains("Wrong password"));
        assertTrue(ServiceStandIn.get().accounts.values().stream().noneMatch(a -> a.email.equals("gone@service.example")));
    }

    /**
     * Opens the deletion row, checks the prompt text, fills the field found by the text "Password"
     * and confirms with the positive button, then settles; it does not check the result, which is
     * left to the caller.
     */
    static void deleteWith(NthbeActivity activity, String password) {
        StartRunner.clickText(activity, StartRunner::settle, "Delete account");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertNotNull(StartRunner.find(content, "Enter your password to delete the account."));
        ((EditText) StartRunner.find(content, "Password")).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartRunner.settle();
    }

    /** The notifications row shows whether the app may notify, and opens the app's notification settings. */
    @Test
    public void notificationsRowShowsTheStateAndOpensTheSettings() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("notes@service.example");
        activity.rootView.dispatcher.selectServer(Screen.SETTINGS);
        StartRunner.settle();
        String title = activity.getString(R.string.settings_notifications);
        // The row's texts are read as one string, so the check only needs the on-label among them.
        assertTrue(rowText(activity, title).contains(activity.getString(R.string.settings_on)));
        // Notifications are switched off in the shadow manager; the row reads the state again only
        // when the activity pauses and resumes.
        shadowOf(activity.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        activity.onPause();
        activity.onResume();
        StartRunner.settle();
        assertTrue(rowText(activity, title).contains(activity.getString(R.string.settings_off)));

        // With notifications off, the row opens the app's notification settings for this package.
        CatalogPagesTest.click(activity, title);
        android.content.Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", opened.getAction());
        assertEquals(activity.getPackageName(), opened.getStringExtra("android.provider.extra.APP_PACKAGE"));
        // A device without that screen gets the app's details screen.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checks on, Robolectric starts only intents that resolve, so the
        // notification settings screen now fails and the row falls back to the details screen
        // registered here.
        android.content.Intent details = new android.content.Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                android.net.Uri.parse("package:" + activity.getPackageName()));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, new android.content.pm.ResolveInfo());
        CatalogPagesTest.click(activity, title);
        // The fallback intent is compared by its data, the package URI.
        assertEquals(details.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * Resetting the service connection empties the recovery store: the signed manifest an older
     * version left was refused at the start (no signing key verifies it here) and counted; the reset
     * clears the count, the alert says so, and the account is loaded again.
     */
    @Test
    public void resetServiceConnectionClearsTheRecoveryStore() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // A manifest is stored before sign-in, so the recovery store finds it when the account is
        // set up.
        app.getSharedPreferences("nthbe-service-bootstrap", 0).edit()
                .putString("signed-manifest-v1", "{\"routes\":[]}").commit();
        NthbeActivity activity = CatalogPagesTest.signedIn("route@service.example");
        // The recovery object is reached through the backend behind the view model, so the counts
        // read below are the ones the reset acts on.
        NativeServiceRecovery recovery = ((com.evvivo.nthbe.android.core.NthbeNativeAccountBackend)
                activity.viewModel.backendHolder.target).sharedAccount.recovery;
        // The refused manifest is reported in the setup note and counted once as a trust failure.
        assertTrue(recovery.setupNote(), recovery.setupNote().contains("partly migrated (status -3"));
        assertEquals(1L, trustFailures(recovery));
        activity.rootView.dispatcher.selectServer(Screen.SETTINGS);
        StartRunner.settle();
        // The reset runs on this click, without a confirmation step, so the count is zero right
        // after it.
        CatalogPagesTest.click(activity, activity.getString(R.string.settings_reset_recovery));
        assertEquals(0L, trustFailures(recovery));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The alert tells of the reset that succeeded, and names no control the page lacks.
        assertNotNull(StartRunner.find(shown.getWindow().getDecorView(), "Service connection reset"));
        // After the alert, the profile is expected to be loaded again rather than left empty.
        assertNotNull(StartRunner.findContaining(shown.getWindow().getDecorView(), "account details are loaded again"));
        assertNotNull(activity.rootView.state.profile);
    }

    /**
     * The counter is a private field of the stats object, so it is read by reflection and made
     * accessible first.
     */
    static long trustFailures(NativeServiceRecovery recovery) throws ReflectiveOperationException {
        java.lang.reflect.Field field = ServiceRecoveryStats.class.getDeclaredField("trustVerificationFailures");
        field.setAccessible(true);
        return field.getLong(recovery.stats());
    }

    static String rowText(NthbeActivity activity, String title) {
        // The row is taken as the parent of the first view whose text contains the title.
        View view = StartRunner.findContaining(activity.getWindow().getDecorView(), title);
        assertNotNull(title + " not shown", view);
        ViewGroup row = (ViewGroup) view.getParent();
        StringBuilder texts = new StringBuilder();
        // Only direct TextView children are read, each followed by '|', so texts nested deeper in
        // the row are left out.
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof android.widget.TextView) {
                texts.append(((android.widget.TextView) row.getChildAt(i)).getText()).append('|');
            }
        }
        // For a row with a title and a state this gives "title|state|".
        return texts.toString();
    }
}
