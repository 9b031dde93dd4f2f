/*
 * Runs the app's activities in Robolectric against an OldApiStandIn HTTP server started for each
 * test, with the API base URL pointed at it. Tests open screens, type and click by view id, then
 * call await, which idles the main looper until a server round trip shows as a started activity, a
 * shown notice dialog or a change in ServiceStandIn's store. Before each test the store and two
 * app singletons are cleared so nothing carries over. After each test, running requests are
 * drained before activities finish and the server closes. signUpAndIn is the shared route to a
 * signed-in connect screen.
 */
package com.evvivo.nthbe.android.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.lib.framework.activity.PermissionsResultListener;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.calrito.lib.kit.network.Dispatcher;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.event.UpdateVersionEvent;
import com.evvivo.nthbe.android.modules.connect.activity.PZConnectActivity;
import com.evvivo.nthbe.android.modules.plans.activity.PZPayConfirmActivity;
import com.evvivo.nthbe.android.modules.plans.model.PZPlanDto;
import com.evvivo.nthbe.android.modules.plans.activity.PZPlanActivity;
import com.evvivo.nthbe.android.modules.servers.activity.PZServerActivity;
import com.evvivo.nthbe.android.modules.settings.activity.PZFaqActivity;
import com.evvivo.nthbe.android.modules.settings.activity.PZFeedbackActivity;
import com.evvivo.nthbe.android.modules.settings.activity.PZSettingActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZLoginActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZRegisterActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZSplashActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZWelcomeActivity;
import com.evvivo.nthbekit.service.OldApiStandIn;
import com.evvivo.nthbekit.service.ServiceStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The older version's screens, from PZSplashActivity on, against the older API's stand-in on
 * this machine (one account store with the kit's service stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PZScreensTest {

    private OldApiStandIn server;

    @Before
    public void startServer() throws Exception {
        // The private static singleton fields are nulled so PuzzNetworkService and
        // NthbeDataManager are built again for this test, with no client or signed-in user left
        // from an earlier one.
        ServiceStandIn.reset();
        for (Class<?> type : new Class<?>[]{PuzzNetworkService.class, NthbeDataManager.class}) {
            Field singleton = type.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        // Port 0 lets the system choose a free port, which is why the base URL is read from the
        // server after it starts.
        server = OldApiStandIn.start(0);
        // This must be set before any activity is opened, since screens send requests as soon as
        // they start.
        PZKey.setValueForKey("api_base_url", server.baseUrl());
    }

    /** Lets the requests still running finish against this test's server before it closes. */
    @After
    public void stopServer() throws Exception {
        Field hunters = Dispatcher.class.getDeclaredField("hunters");
        hunters.setAccessible(true);
        // Dispatcher's private hunters map holds the requests still in flight; it is reached by
        // reflection because nothing public exposes it.
        Map<?, ?> running = (Map<?, ?>) hunters.get(PuzzNetworkService.instance(RuntimeEnvironment.getApplication()).getDispatcher());
        await(() -> {
            // Requests finish on other threads, so the map is read under its own lock, while await
            // idles the main looper so their callbacks can complete.
            synchronized (running) {
                return running.isEmpty();
            }
        });
        // Activities are finished while the server is still up, and only then is the server
        // closed.
        ActivityStackMgr.getInstance().finishAllActivity();
        server.close();
    }

    /**
     * Polls a condition for up to 500 rounds: each round advances the main looper by 20 ms of
     * virtual time and sleeps 10 ms of real time, because network threads need real time and their
     * results need the looper. That is about 5 s of real time at most.
     */
    public static void await(BooleanSupplier done) {
        boolean reached = false;
        // The condition is stored in reached as part of the loop test, so the loop stops on the
        // first round that sees it true.
        for (int i = 0; i < 500 && !(reached = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more check after the last round, so a result that lands during the final sleep still
        // counts.
        assertTrue("timed out", reached || done.getAsBoolean());
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // first requests are sent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity the screen starts next (waiting for the server), opened. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // A one-element array lets the lambda pass the intent out.
        Intent[] started = new Intent[1];
        await(() -> {
            Intent intent;
            // Each call removes an intent from the shadow's queue; intents with no component, such
            // as implicit ones, are skipped and lost, and the first explicit one wins.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // The recorded intent is reused, so any extras the screen put in reach the new activity.
        return open(expected, started[0]);
    }

    /** Whether a notice dialog with this text is showing. */
    static boolean showing(String text) {
        // ShadowDialog also lists dialogs already dismissed, so isShowing is checked; dialogs
        // without the text_dialog_system view are passed over.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.text_dialog_system);
            if (dialog.isShowing() && message != null && text.equals(message.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Registers with a fixed password, waits until the store has the account, signs in on the
     * login screen that follows, waits for a current user, and returns the connect screen; each
     * await fails the test if its step never happens.
     */
    private PZConnectActivity signUpAndIn(String email) {
        PZRegisterActivity register = open(PZRegisterActivity.class, null);
        type(register, R.id.et_email, email);
        type(register, R.id.et_password, "secret99");
        click(register, R.id.register_btn);
        await(() -> ServiceStandIn.get().account(email) != null);
        PZLoginActivity login = next(register, PZLoginActivity.class);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, "secret99");
        click(login, R.id.login_email);
        await(() -> NthbeDataManager.getCurrentUser() != null);
        return next(login, PZConnectActivity.class);
    }

    /**
     * Several screens use the same content_ptr list id; this waits until the adapter has exactly
     * the expected number of rows, filled from the server.
     */
    private static ListView list(Activity activity, int rows) {
        ListView list = activity.findViewById(R.id.content_ptr);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void splashChecksTheVersionAndOpensTheWelcomePagesOnAFirstStart() {
        PZSplashActivity splash = open(PZSplashActivity.class, null);
        PZWelcomeActivity welcome = next(splash, PZWelcomeActivity.class);
        // The splash run has loaded the server's settings: API keys now resolve under the test
        // server's base URL, and its announcement is stored.
        assertEquals(server.baseUrl() + "api_login", com.evvivo.nthbe.android.constant.PZApi.urlForKey("api_login"));
        assertEquals("Welcome to the service stand-in.", PZKey.valueForKey("announcement"));
        click(welcome, R.id.register_btn);
        assertEquals(PZRegisterActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRefusesABadEmailThenSignInOpensTheConnectScreen() {
        PZRegisterActivity register = open(PZRegisterActivity.class, null);
        type(register, R.id.et_email, "not-an-address");
        type(register, R.id.et_password, "secret99");
        click(register, R.id.register_btn);
        // The notice is checked straight after the click with no waiting, and the store gets no
        // account, so a bad address is refused before any request.
        assertTrue(showing("Enter a valid e-mail address"));
        assertNull(ServiceStandIn.get().account("not-an-address"));

        PZConnectActivity connect = signUpAndIn("ann@example.org");
        assertEquals("ann@example.org", ((TextView) connect.findViewById(R.id.emailView)).getText().toString());
        // Signing in also brings up the update notice, whose text includes the release notes.
        assertTrue("the newer build is offered", showing("Faster server list"));
    }

    @Test
    public void signInWithAWrongPasswordShowsTheServerMessageAndStays() {
        signUpAndIn("bob@example.org");
        // Only the local session is dropped; the account stays on the server, so a sign-in can be
        // tried again.
        NthbeDataManager.removeCurrentUser();
        PZLoginActivity login = open(PZLoginActivity.class, null);
        type(login, R.id.et_email, "bob@example.org");
        type(login, R.id.et_password, "wrong-password");
        click(login, R.id.login_email);
        await(() -> showing("Wrong e-mail address or password"));
        assertNull(NthbeDataManager.getCurrentUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void connectWithoutAnActivePlanIsRefused() {
        PZConnectActivity connect = signUpAndIn("cat@example.org");
        click(connect, R.id.connect_btn);
        // If the click starts an activity first, it is answered with RESULT_OK, as if the user
        // agreed, so the connect path continues.
        Intent consent = shadowOf(connect).getNextStartedActivity();
        if (consent != null) {
            shadowOf(connect).receiveResult(consent, Activity.RESULT_OK, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing("No active plan. Choose a plan to connect."));
        Intent service;
        // Each service the screen started may only carry the BIND action.
        while ((service = shadowOf(connect).getNextStartedService()) != null) {
            assertEquals("com.evvivo.nthbe.android.service.BIND", service.getAction());
        }
    }

    @Test
    public void plansListFromTheServerAndPayShowsTheUnpaidAnswer() throws Exception {
        // The app is started through the splash screen first, as on a real launch, before signing
        // in.
        next(open(PZSplashActivity.class, null), PZWelcomeActivity.class);
        PZConnectActivity connect = signUpAndIn("ida@example.org");
        click(connect, R.id.plans_btn);
        PZPlanActivity plans = next(connect, PZPlanActivity.class);
        // The server offers two plans, and the first row is picked.
        ListView list = list(plans, 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        PZPayConfirmActivity pay = next(plans, PZPayConfirmActivity.class);
        assertEquals("Month", ((TextView) pay.findViewById(R.id.plan_name)).getText().toString());
        // The plan handed to the pay screen carries order info made of the first plan's sku and
        // the account id, in the form order=sku&account=id.
        assertEquals("order=" + ServiceStandIn.get().plans().getJSONObject(0).getString("sku") + "&account="
                + ServiceStandIn.get().account("ida@example.org").id,
                ((PZPlanDto) pay.getIntent().getSerializableExtra("KEY_LOCAL_INTENT_DATA")).getOrder_info());
        // The pay task's unpaid answer reaches the screen; the account keeps its plan.
        click(pay, R.id.payBtn);
        await(() -> showing("Payment not completed"));
        // The account's plan is not the first plan's id, so an unpaid answer changes nothing on
        // the server.
        assertNotEquals(ServiceStandIn.get().plans().getJSONObject(0).getLong("id"),
                ServiceStandIn.get().account("ida@example.org").plan);
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void serversListAndAPickIsRefusedWithoutAPlan() {
        PZConnectActivity connect = signUpAndIn("eve@example.org");
        click(connect, R.id.server_btn);
        PZServerActivity servers = next(connect, PZServerActivity.class);
        ListView list = list(servers, 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        await(() -> showing("No active plan"));
        assertNull(shadowOf(servers).getNextStartedActivity());
    }

    @Test
    public void settingsLeadToFeedbackAndHelpAndKeepTheUdpSwitch() {
        PZConnectActivity connect = signUpAndIn("fay@example.org");
        click(connect, R.id.setting_btn);
        PZSettingActivity settings = next(connect, PZSettingActivity.class);
        // The settings list has 10 rows; row 2 holds the UDP switch, 3 opens feedback, 4 opens the
        // FAQ and 9 signs out.
        ListView list = list(settings, 10);
        // No view is passed; the item listener acts on the position alone.
        list.performItemClick(null, 3, 3);
        PZFeedbackActivity feedback = next(settings, PZFeedbackActivity.class);
        click(feedback, R.id.feedback_btn);
        // An empty text is refused on the screen before any request is sent.
        assertTrue(showing("This field can not be empty"));
        type(feedback, R.id.feedback_textarea, "Works well");
        click(feedback, R.id.feedback_btn);
        next(feedback, PZSettingActivity.class);
        assertEquals("Works well", ServiceStandIn.get().feedback.get(0).text);

        // The settings list from before is used again; that activity was never finished.
        list.performItemClick(null, 4, 4);
        next(settings, PZFaqActivity.class);

        android.widget.CompoundButton udp = list.getChildAt(2).findViewById(R.id.rightSwitch);
        // The switch is marked pressed before the click, as a touch would leave it.
        udp.setPressed(true);
        udp.performClick();
        assertTrue(PZKey.boolForKey("KEY_LOCAL_UDPFORWARD"));
        assertTrue(showing("The VPN stops now; connect again to use the new setting."));
    }

    @Test
    public void signOutEndsTheSessionAndReturnsToWelcome() {
        PZConnectActivity connect = signUpAndIn("gus@example.org");
        click(connect, R.id.setting_btn);
        PZSettingActivity settings = next(connect, PZSettingActivity.class);
        ListView list = list(settings, 10);
        // Sign-out asks first; OK is clicked in the newest dialog through the View overload of
        // click.
        list.performItemClick(null, 9, 9);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView().getRootView(), R.id.button_ok);
        next(settings, PZWelcomeActivity.class);
        assertNull(NthbeDataManager.getCurrentUser());
        // Sign-out also removes the device from the account on the server.
        assertTrue(ServiceStandIn.get().account("gus@example.org").devices.isEmpty());
    }

    @Test
    public void aSessionTheServerEndedSendsTheUserBackToWelcome() {
        PZConnectActivity connect = signUpAndIn("hal@example.org");
        // With the server's device list emptied, the next request from the server screen is
        // refused, and the app goes back to welcome.
        ServiceStandIn.get().account("hal@example.org").devices.clear();
        click(connect, R.id.server_btn);
        PZServerActivity servers = next(connect, PZServerActivity.class);
        next(servers, PZWelcomeActivity.class);
    }

    @Test
    public void aPermissionTheUserDeniesIsReportedAsDenied() {
        PZLoginActivity login = open(PZLoginActivity.class, null);
        StringBuilder told = new StringBuilder();
        String[] camera = {android.Manifest.permission.CAMERA};
        login.requestPermission(new ArrayList<>(Arrays.asList(camera)), false, new PermissionsResultListener() {
            public void onPermissionGranted() {
                told.append("granted");
            }

            public void onPermissionDenied() {
                told.append("denied");
            }
        });
        // The system's answer is fed in by hand with a single denial, and the listener must report
        // exactly that.
        login.onRequestPermissionsResult(PuzzActivity.REQUEST_CODE_ASK_PERMISSIONS, camera,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", told.toString());
    }

    @Test
    public void theUpgradeDialogInstallsTheDownloadedBuildThroughTheFileProvider() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // A current timestamp and version 5.6.0 make the app treat 5.6.0 as the latest build,
        // whose file name the app expects in the Downloads folder.
        PZKey.setValueForKey("com.calrito.version.timestamp", NthbeDataManager.getCurrentTime());
        PZKey.setValueForKey("lastest_version", "5.6.0");
        // As on a device, the public Download folder lies in the external storage FileProvider roots at.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "5.6.0_nthbe.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        PZLoginActivity login = open(PZLoginActivity.class, null);
        // The event is passed to the handler directly, with no event bus in between.
        login.onUpdateVersionEvent(new UpdateVersionEvent());
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.button_ok);
        // The install intent must view the file as an APK through a content URI from the
        // diagnostics provider, with a read grant for the installer.
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.evvivo.nthbe.android.diagnostics", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * An overload for a root view, used to reach buttons in dialogs, which are not part of the
     * activity's view tree.
     */
    static void click(android.view.View root, int id) {
        root.findViewById(id).performClick();
    }
}
