/*
 * Drives the account jobs directly on the account core and checks what each one hands to its
 * callback. Each job goes through run, which queues it with AccountCore.execute, waits for the
 * core's thread to reach an empty task queued after it, and then idles the main looper so the
 * callback's Outcome is filled in. setUp builds a fresh backend and core for each test, under a
 * new e-mail address. Tests that need this device to look newly started build another
 * NthbeNativeAccountBackend on the same application, which keeps the stored session but not its
 * confirmation. registerElsewhere signs the account in from a second native client, so this device
 * meets the device limit.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.dispatch.TaggedDispatcher;
import app.failure.FailureReason;
import app.failure.NetworkException;
import app.icons.Task;

import callbacks.Callback;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeFileLog;
import com.evvivo.nthbe.android.nthbe.domain.Credentials;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.TunnelProfile;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryHandle;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The account jobs as the program runs them: on the account core's thread, over the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /** The application started the native file log; the next test class starts without it. */
    @After
    public void stopFileLog() {
        NativeFileLog.stop();
    }

    /**
     * Static, so it keeps counting across this class's tests and each test gets an address
     * different from the tests before it, e.g. user1 and then user2.
     */
    static int accounts;
    String EMAIL;
    static final String PASSWORD = "secret-1";

    Application app;
    NthbeNativeAccountBackend backend;
    AccountCore core;

    /** The outcome a job hands to its callback on the main thread. */
    static final class Outcome implements Callback {
        Object value;
        Throwable error;
        /**
         * Either callback sets this, so run can tell a finished job from one that never reported
         * even when the success value or the failure is null.
         */
        boolean done;

        @Override public void onSuccess(Object result) { value = result; done = true; }
        @Override public void onFailure(Throwable failure) { error = failure; done = true; }
    }

    @Before
    public void setUp() {
        // Cleared first so that the dispatcher below builds a backend and core for this test's
        // application rather than reusing an earlier test's.
        NthbeNativeAccountBackend.sharedBackend = null;
        EMAIL = "user" + ++accounts + "@mail.example";
        app = RuntimeEnvironment.getApplication();
        // The dispatcher's target is the backend, and the core tests drive is the one that backend
        // shares.
        backend = (NthbeNativeAccountBackend) new TaggedDispatcher(app, 22).target;
        core = backend.sharedAccount;
    }

    Outcome run(Task job, Outcome outcome) throws Exception {
        return run(core, job, outcome);
    }

    /** Runs the job on the account core's thread; its callback reports on the main thread. */
    static Outcome run(AccountCore core, Task job, Outcome outcome) throws Exception {
        // Queues the job; without the wait below, the assertions could run before the job had
        // finished.
        AccountCore.execute(core, job, outcome);
        ((ExecutorService) core.tasks.executor).submit(() -> { }).get(20, TimeUnit.SECONDS);
        // The job's callback was posted to the main looper, so done stays false until the looper
        // is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the job reported", outcome.done);
        return outcome;
    }

    Outcome signIn(String email, String password, int mode) throws Exception {
        Outcome outcome = new Outcome();
        return run(new SignInJob(backend, email, password, mode, outcome), outcome);
    }

    Outcome session(int kind) throws Exception {
        Outcome outcome = new Outcome();
        return run(new SessionActionTask(backend, outcome, kind), outcome);
    }

    static NetworkException failure(Outcome outcome) {
        // The failure's own text is the assertion message, so a test that got null or another
        // exception type shows what came instead.
        assertTrue(String.valueOf(outcome.error), outcome.error instanceof NetworkException);
        return (NetworkException) outcome.error;
    }

    /** Registers the account from another device, which then holds the free plan's one device. */
    void registerElsewhere() {
        // A second NativeVersionClient, not the core's own, so the service counts it as another
        // device; the core only lends it its transport through submit. Both resources close at the
        // end of the block, and status 0 must hold before a test relies on the other device.
        try (NativeVersionClient other = new NativeVersionClient();
             RecoveryHandle handle = core.submit((transport, names, values) -> other.authenticate(2,
                     EMAIL.getBytes(), PASSWORD.getBytes(), transport, AccountCore.MAX_RESPONSE_BYTES,
                     fd -> true, names, values), false)) {
            assertEquals(0, handle.result.status);
        }
    }

    @Test
    public void registerThenSignIn() throws Exception {
        // Mode 2 with an address no account holds yet returns the new profile, confirms the
        // session and sets the stored "native" flag.
        TunnelProfile registered = (TunnelProfile) signIn(EMAIL, PASSWORD, 2).value;
        assertEquals(EMAIL, registered.name);
        assertTrue(core.hasConfirmedSession());
        assertTrue(core.prefs.getBoolean("native", false));

        // Kind 5 succeeds and leaves no confirmed session, so the next call has to sign in again.
        assertNull(session(5).error);
        assertFalse(core.hasConfirmedSession());
        // The leading space is not kept: the profile comes back named exactly EMAIL.
        TunnelProfile signedIn = (TunnelProfile) signIn(" " + EMAIL, PASSWORD, 1).value;
        assertEquals(EMAIL, signedIn.name);
    }

    @Test
    public void wrongPasswordFailsWithTheServiceText() throws Exception {
        signIn(EMAIL, PASSWORD, 2);
        // The session is ended first, so the next call is a real sign-in against an account that
        // already exists.
        session(5);
        NetworkException error = failure(signIn(EMAIL, "not-it-1", 1));
        assertEquals(FailureReason.FAILED, error.reason);
        // The detail is the service's own text, carried through NetworkException unchanged.
        assertEquals("Wrong e-mail address or password", error.detail);
        assertFalse(core.hasConfirmedSession());
    }

    @Test
    public void overTheDeviceLimitResetDevicesAndSignIn() throws Exception {
        registerElsewhere();
        NetworkException error = failure(signIn(EMAIL, PASSWORD, 1));
        assertEquals(FailureReason.FAILED, error.reason);
        assertTrue(error.detail, error.detail.startsWith("Device limit reached"));
        assertEquals(-4, error.errorCode);

        // Mode 16 gets past the limit that mode 1 just failed on, and signs in as the same
        // account.
        TunnelProfile signedIn = (TunnelProfile) signIn(EMAIL, PASSWORD, 16).value;
        assertEquals(EMAIL, signedIn.name);
    }

    @Test
    public void devicesListAndReset() throws Exception {
        registerElsewhere();
        signIn(EMAIL, PASSWORD, 16);
        Outcome listed = new Outcome();
        NthbeDevices list = (NthbeDevices) run(new DeviceListJob(backend, false, listed), listed).value;
        assertEquals(1, list.rows.size());
        // Only this device remains after the mode 16 sign-in, and its row is marked current.
        assertTrue(list.rows.get(0).current);

        Outcome reset = new Outcome();
        NthbeDevices after = (NthbeDevices) run(new DeviceListJob(backend, true, reset), reset).value;
        // Listing with the reset flag lowers freeLeft by one, e.g. 3 before gives 2 after.
        assertEquals(list.freeLeft - 1, after.freeLeft);
    }

    @Test
    public void signOutEndsTheSessionOnTheService() throws Exception {
        signIn(EMAIL, PASSWORD, 2);
        assertNull(session(4).error);
        assertFalse(core.hasConfirmedSession());
        // Kind 4 also removes the stored "native" flag and the selection, unlike kind 5 in
        // registerThenSignIn, which is only checked for the confirmation.
        assertFalse(core.prefs.contains("native"));
        assertNull(core.selectionFor(null));
        Outcome devices = new Outcome();
        // The service no longer accepts this device's session, so a later device list fails as
        // SESSION_ENDED rather than OFFLINE or FAILED.
        assertEquals(FailureReason.SESSION_ENDED, failure(run(new DeviceListJob(backend, false, devices), devices)).reason);
    }

    @Test
    public void deleteAccountNeedsThePasswordAndAConfirmedSession() throws Exception {
        signIn(EMAIL, PASSWORD, 2);
        NthbeNativeAccountBackend.sharedBackend = null;
        // A new backend on the same application keeps the stored session, but its session is not
        // yet confirmed until kind 0 runs.
        backend = new NthbeNativeAccountBackend(app);
        core = backend.sharedAccount;
        Outcome unconfirmed = new Outcome();
        assertEquals("Account deletion needs a confirmed session (status -13, failure 0, HTTP 0)",
                failure(run(new AccountActionTask(backend, PASSWORD, unconfirmed, 1), unconfirmed)).getMessage());
        assertNull(session(0).error);

        Outcome blank = new Outcome();
        // An empty password fails with IllegalArgumentException instead of a NetworkException.
        assertTrue(run(new AccountActionTask(backend, "", blank, 1), blank).error instanceof IllegalArgumentException);
        Outcome wrong = new Outcome();
        assertEquals("Wrong password", failure(run(new AccountActionTask(backend, "not-it-1", wrong, 1), wrong)).detail);

        Outcome deleted = new Outcome();
        assertNull(run(new AccountActionTask(backend, PASSWORD, deleted, 1), deleted).error);
        assertFalse(core.isAuthenticated());
        // After the deletion the same credentials fail as an unknown account would.
        assertEquals("Wrong e-mail address or password", failure(signIn(EMAIL, PASSWORD, 1)).detail);
    }

    @Test
    public void sessionCheckBootstrapsAndShowsTheAnnouncement() throws Exception {
        assertNull(session(0).error);
        // Kind 0 works even with no account yet and leaves the version client ready.
        assertTrue(core.versionClient.info().ready);
        Credentials announcement = (Credentials) session(3).value;
        assertEquals("Welcome to the service stand-in.", announcement.name);
        assertEquals("https://www.service.example/news", announcement.value);

        signIn(EMAIL, PASSWORD, 2);
        NthbeNativeAccountBackend.sharedBackend = null;
        backend = new NthbeNativeAccountBackend(app);
        core = backend.sharedAccount;
        assertFalse(core.hasConfirmedSession());
        assertNull(session(0).error);
        assertTrue(core.hasConfirmedSession());
        // The confirmed session brings back the selection stored by the earlier sign-in.
        assertEquals(EMAIL, core.selectionFor(null).name);
    }

    @Test
    public void networkDownIsReportedOffline() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Each callback the program registered hears that the active network is gone, as the
            // system would tell it, so the sign-in afterwards fails as OFFLINE.
            callback.onLost(connectivity.getActiveNetwork());
        }
        assertEquals(FailureReason.OFFLINE, failure(signIn(EMAIL, PASSWORD, 2)).reason);
    }
}
