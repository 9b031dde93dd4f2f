package com.evvivo.nthbe.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.account.AccountCore;
import app.account.ServerSelectJob;
import app.dispatch.TaggedDispatcher;
import callbacks.Callback;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs the program in its host, Robolectric: the application is created from the manifest, the
 * launcher intent is started as Android starts it, the main looper runs, and the texts the screen
 * shows are printed, one a line.
 * <p>
 * mvn -B -q test -Dtest='StartRunner$Host' -Dsurefire.failIfNoSpecifiedTests=false
 */
public final class StartRunner {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the launcher activity of the manifest with the launcher intent. */
    public static Activity launch() throws ClassNotFoundException {
        // A new process: the account core and the view-model factory of an earlier test's
        // application are not this one's.
        com.evvivo.nthbe.android.core.NthbeNativeAccountBackend.sharedBackend = null;
        try {
            java.lang.reflect.Field factory = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class
                    .getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) throw new IllegalStateException("the manifest names no launcher activity");
        launcher.setClassName(app.getPackageName(), found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        settle();
        return activity;
    }

    /** Lets the main looper run what it has and what the background threads post to it. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown views, in the order they are laid out (an empty field gives its hint). */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if ((text == null || text.length() == 0) && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    // ---- driving the screen as a person would; settle is the test's own way of letting the program run ----

    /** Lets the program run (settle) until the condition holds, ten rounds at most. */
    public static void await(Activity activity, Runnable settle, BooleanSupplier condition) {
        await(activity, settle, 10, condition);
    }

    public static void await(Activity activity, Runnable settle, int rounds, BooleanSupplier condition) {
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) settle.run();
        assertTrue(texts(activity).toString(), condition.getAsBoolean());
    }

    /** The last shown view with the text, or a field with it as its hint (a switch or button comes after a tab or title of the same text). */
    public static View find(View view, String text) {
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

    /** The first view whose text holds the part, shown or not. */
    public static View findContaining(View view, String part) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(part)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = findContaining(((ViewGroup) view).getChildAt(i), part);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    public static boolean shown(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    public static boolean shown(Activity activity, int text) {
        return shown(activity, activity.getString(text));
    }

    /** Clicks the view showing the string, once it is shown. */
    public static void click(Activity activity, Runnable settle, int text) {
        await(activity, settle, () -> find(activity.getWindow().getDecorView(), activity.getString(text)) != null);
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text) + " in " + texts(activity), view);
        view.performClick();
        settle.run();
    }

    /** Clicks the row or control that holds the text, once it is shown. */
    public static void clickText(Activity activity, Runnable settle, String text) {
        await(activity, settle, () -> find(activity.getWindow().getDecorView(), text) != null);
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle.run();
    }

    /** Types the value into the field with the hint, once it is shown. */
    public static void type(Activity activity, Runnable settle, int hint, String value) {
        await(activity, settle, () -> find(activity.getWindow().getDecorView(), activity.getString(hint)) != null);
        ((EditText) find(activity.getWindow().getDecorView(), activity.getString(hint))).setText(value);
    }

    /** Accepts the privacy consent and signs in through the form. */
    public static void signIn(Activity activity, Runnable settle, String email, String password) {
        click(activity, settle, R.string.screen_consent_accept);
        type(activity, settle, R.string.screen_email, email);
        type(activity, settle, R.string.screen_password, password);
        click(activity, settle, R.string.screen_sign_in);
    }

    /** Picks the server on this device as a server row does, through ServerSelectJob; it succeeds. */
    public static void chooseServer(NthbeActivity activity, Runnable settle, long server) {
        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) activity.viewModel.backendHolder.target;
        AtomicReference<Object> chosen = new AtomicReference<>();
        Callback callback = new Callback() {
            public void onSuccess(Object result) { chosen.set(Boolean.TRUE); }
            public void onFailure(Throwable t) { chosen.set(t); }
        };
        AccountCore.execute(backend.sharedAccount, new ServerSelectJob(backend, server, TaggedDispatcher.readOutboundMode(), callback), callback);
        await(activity, settle, () -> chosen.get() != null);
        assertEquals(Boolean.TRUE, chosen.get());
    }

    /** The system's consent screen answers OK; from then on the consent is held. */
    public static void grantVpnConsent(Activity activity) {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("VPN consent asked", consent);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        settle();
    }

    /** Android starts the VPN service the program asked for. */
    public static ServiceController<NthbeNativeVpnService> runStartedService(Activity activity) {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull("service started", started);
        return Robolectric.buildService(NthbeNativeVpnService.class, started).create().startCommand(0, 1);
    }

    /** A service the program stopped is destroyed, as Android does; gives the service still running, or null. */
    public static ServiceController<NthbeNativeVpnService> destroyStopped(Activity activity, ServiceController<NthbeNativeVpnService> service) {
        boolean stopped = shadowOf(activity.getApplication()).getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            settle();
            return null;
        }
        return service;
    }

    /** The text of the VPN service's notification. */
    public static String notificationText(Activity activity) {
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(21002);
        assertNotNull(notification);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void start() throws Exception {
            for (String text : texts(launch())) System.out.println(text);
        }
    }
}
