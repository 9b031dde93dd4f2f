package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.MainClickListener;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.nthbe.domain.NthbePlan;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbekit.service.ServiceStandIn;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ui.ConnectionsActivity;

/** The SERVERS and PLANS pages of a signed-in account, against the service stand-in. */
// A sandbox of its own (the extra instrumented name only keys it): the app's static state of
// these tests stays out of other test classes.
@Config(instrumentedPackages = "catalog.pages")
@RunWith(RobolectricTestRunner.class)
public class CatalogPagesTest {

    /**
     * The next test starts as a first start: a fresh service and account core, no stored consent,
     * appearance or language (they outlive a test in this process).
     */
    @After
    public void forget() {
        forgetAll();
    }

    static void forgetAll() {
        com.evvivo.nthbe.android.core.NthbeNativeAccountBackend.sharedBackend = null;
        ServiceStandIn.reset();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("nthbe_ui", 0).edit().clear().commit();
        app.getSharedPreferences("nthbekit-account-owner", 0).edit().clear().commit();
        androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList());
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Launches, accepts the consent and registers an account through the sign-up form. */
    static NthbeActivity signedIn(String email) throws Exception {
        NthbeActivity activity = (NthbeActivity) StartRunner.launch();
        ConnectionsActivity root = activity.rootView;
        new MainClickListener(root, 3).onClick(root);
        StartRunner.settle();
        new MainClickListener(root, 16).onClick(root);
        root.usernameInput = email;
        root.passwordInput = "secret12";
        root.passwordConfirmInput = "secret12";
        new MainClickListener(root, 18).onClick(root);
        StartRunner.settle();
        assertNotNull(root.state.profile);
        return activity;
    }

    static void click(NthbeActivity activity, String text) {
        View view = StartRunner.findContaining(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        StartRunner.settle();
    }

    @Test
    public void serversPageLoadsMoreUntilTheLastPage() throws Exception {
        NthbeActivity activity = signedIn("pages@service.example");
        ConnectionsActivity root = activity.rootView;
        root.dispatcher.selectServer(Screen.SERVERS);
        StartRunner.settle();
        assertTrue(StartRunner.texts(activity).toString().contains("Tokyo 1"));
        // The list asks for the next page near its end, until the service says the last page came.
        for (int i = 0; i < 3 && !root.state.paused; i++) {
            root.dispatcher.flushPendingPeers();
            StartRunner.settle();
        }
        assertTrue("last page", root.state.paused);
        assertEquals(7, root.state.routes.size());
        root.dispatcher.flushPendingPeers();
        StartRunner.settle();
        assertEquals(7, root.state.routes.size());
    }

    @Test
    public void pickingAServerStoresIt() throws Exception {
        NthbeActivity activity = signedIn("pick@service.example");
        ConnectionsActivity root = activity.rootView;
        // A server is chosen on a paid plan: the test alone sets the account paid.
        ServiceStandIn.Account paid = account("pick@service.example");
        paid.plan = 11;
        paid.expiry = System.currentTimeMillis() / 1000.0 + 30 * 86_400;
        root.dispatcher.selectServer(Screen.SERVERS);
        StartRunner.settle();
        click(activity, "Singapore 1");
        assertEquals(102L, root.selectedServerId);
        assertEquals(102L, paid.server);
        // The session shown carries the server: the list marks it, the overview names it.
        assertEquals(102L, root.state.profile.kind.getId());
        assertFalse(root.state.loading);
        root.dispatcher.selectServer(Screen.OVERVIEW);
        StartRunner.settle();
        assertTrue(StartRunner.texts(activity).contains("Singapore"));
        // The next start reads the session back from the client, server and all.
        NthbeActivity restarted = (NthbeActivity) StartRunner.launch();
        assertEquals(102L, restarted.rootView.state.profile.kind.getId());
        assertTrue(StartRunner.texts(restarted).toString(), StartRunner.texts(restarted).contains("Singapore"));
    }

    /** The device loses or regains its network; the program's network watch tells the kit. */
    static void network(NthbeActivity activity, boolean available) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (available) callback.onAvailable(network);
            else callback.onLost(network);
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorAndTheRetryRowLoadsTheRest() throws Exception {
        NthbeActivity activity = signedIn("offline@service.example");
        ConnectionsActivity root = activity.rootView;
        network(activity, false);
        root.dispatcher.selectServer(Screen.SERVERS);
        StartRunner.settle();
        assertEquals("The network is offline", ShadowToast.getTextOfLatestToast());
        assertTrue(root.state.routes.isEmpty());
        // Back online, the page loads when it is opened again.
        network(activity, true);
        root.dispatcher.selectServer(Screen.SERVERS);
        StartRunner.settle();
        int loaded = root.state.routes.size();
        assertTrue(loaded > 0 && !root.state.paused);
        // Loading more fails: the list ends in a retry row, which loads the rest once online.
        network(activity, false);
        root.dispatcher.flushPendingPeers();
        StartRunner.settle();
        assertEquals(loaded, root.state.routes.size());
        RecyclerView list = (RecyclerView) find(activity.getWindow().getDecorView(), RecyclerView.class);
        list.scrollToPosition(root.serverAdapter.getItemCount() - 1);
        StartRunner.settle();
        network(activity, true);
        click(activity, activity.getString(com.evvivo.nthbe.android.R.string.retry));
        assertEquals(7, root.state.routes.size());
        assertTrue(root.state.paused);
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static ServiceStandIn.Account account(String email) {
        for (ServiceStandIn.Account account : ServiceStandIn.get().accounts.values()) {
            if (account.email.equals(email)) return account;
        }
        throw new AssertionError(email);
    }

    @Test
    public void plansPageCheckoutLeavesAnUnpaidPlanAsItWas() throws Exception {
        NthbeActivity activity = signedIn("plans@service.example");
        ConnectionsActivity root = activity.rootView;
        root.dispatcher.selectServer(Screen.PLANS);
        StartRunner.settle();
        List plans = root.state.entries;
        assertEquals(2, plans.size());
        assertEquals("Month", ((NthbePlan) plans.get(0)).name);
        assertTrue(StartRunner.texts(activity).toString().contains("Month"));
        boolean enabled = root.state.profile.enabled;
        click(activity, activity.getString(com.evvivo.nthbe.android.R.string.screen_buy));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("https://www.service.example/"));
        activity.onPause();
        activity.onResume();
        StartRunner.settle();
        assertFalse(enabled);
        assertEquals(enabled, root.state.profile.enabled);
    }

    /** Load more brings the plans of the next page; a tap on a plan opens that plan's own checkout. */
    @Test
    public void everyPlanShowsAndATapOpensItsOwnCheckout() throws Exception {
        NthbeActivity activity = signedIn("year@service.example");
        StartRunner.clickText(activity, StartRunner::settle, activity.getString(com.evvivo.nthbe.android.R.string.screen_page_plans));
        assertFalse(StartRunner.texts(activity).toString().contains("Year"));
        StartRunner.clickText(activity, StartRunner::settle, activity.getString(com.evvivo.nthbe.android.R.string.screen_load_more));
        String shown = StartRunner.texts(activity).toString();
        assertTrue(shown, shown.contains("Month") && shown.contains("Quarter") && shown.contains("Year"));
        assertFalse(shown, StartRunner.shown(activity, com.evvivo.nthbe.android.R.string.screen_load_more));
        click(activity, "Year");
        assertEquals("https://www.service.example/checkout?plan=13", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLinkNoAppCanOpenShowsAToast() throws Exception {
        NthbeActivity activity = signedIn("nolink@service.example");
        activity.rootView.dispatcher.selectServer(Screen.PLANS);
        StartRunner.settle();
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, activity.getString(com.evvivo.nthbe.android.R.string.screen_buy));
        assertEquals(activity.getString(com.evvivo.nthbe.android.R.string.open_link_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.returningFromCheckout);
    }
}
