package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.MainClickListener;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.nthbe.domain.NthbePlan;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbekit.service.ServiceStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ui.ConnectionsActivity;

/** The SERVERS and PLANS pages of a signed-in account, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogPagesTest {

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

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(NthbeActivity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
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
}
