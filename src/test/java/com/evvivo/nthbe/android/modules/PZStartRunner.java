/*
 * Starts the app at the splash screen inside Robolectric, serves it from a local OldApiStandIn,
 * waits for the first screen the splash opens, opens that screen with the same intent, and prints
 * its class name and texts. main runs the Host test class through JUnitCore so that Robolectric's
 * runner builds the sandbox, prints the trace of each failure, and exits with 0 on success and 1
 * otherwise.
 */
package com.evvivo.nthbe.android.modules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.modules.start.activity.PZSplashActivity;
import com.evvivo.nthbekit.service.OldApiStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the older version from its own start, PZSplashActivity, in Robolectric: the older API's
 * stand-in serves on this machine (the setting api_base_url points at it), the splash screen
 * checks the version and opens the next screen, whose texts are printed, one a line.
 * <p>
 * mvn -B -q test-compile exec:java -Dexec.mainClass=com.evvivo.nthbe.android.modules.PZStartRunner
 * -Dexec.classpathScope=test -Drobolectric.usePreinstrumentedJars=false
 */
public final class PZStartRunner {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void start() throws Exception {
            // try-with-resources closes the server even when the run fails.
            try (OldApiStandIn server = OldApiStandIn.start(0)) {
                // Set before the splash is built, so its version check reaches this server.
                PZKey.setValueForKey("api_base_url", server.baseUrl());
                Intent start = new Intent(RuntimeEnvironment.getApplication(), PZSplashActivity.class);
                Activity splash = Robolectric.buildActivity(PZSplashActivity.class, start).setup().get();
                Intent next = null;
                // Up to 100 settle rounds; each round drains every started intent and keeps the
                // last one with a component, so implicit intents are ignored.
                for (int i = 0; i < 100 && next == null; i++) {
                    StartRunner.settle();
                    Intent started;
                    while ((started = shadowOf(splash).getNextStartedActivity()) != null) {
                        if (started.getComponent() != null) {
                            next = started;
                        }
                    }
                }
                if (next == null) {
                    throw new IllegalStateException("the splash screen opened no screen");
                }
                // The class comes from the intent's component name; asSubclass throws if it is not
                // an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity screen = Robolectric.buildActivity(type, next).setup().get();
                // Settles again so the new screen's own loading can finish before its texts are
                // read.
                StartRunner.settle();
                System.out.println(type.getSimpleName());
                for (String text : StartRunner.texts(screen)) {
                    System.out.println(text);
                }
            }
        }
    }
}
