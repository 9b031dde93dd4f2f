/*
 * Checks what NthbeApplication writes into the "calrito" shared preferences when it starts: the
 * device token and the KEY_GLOBAL_MODE_DEMAND mode. Robolectric creates the application before
 * each test, so the first test sees a first start. The second test edits the stored values and
 * then calls onCreate again to play a later start.
 */
package com.evvivo.nthbe.android.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NthbeApplicationTest {

    /**
     * Opens the same private preferences file the application seeds, so each test reads exactly
     * what onCreate wrote.
     */
    private static SharedPreferences calrito() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("calrito", Context.MODE_PRIVATE);
    }

    @Test
    public void startSeedsDeviceTokenAndRuleBasedModeDemand() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NthbeApplication);
        assertEquals(NthbeApplication.deviceIdentity(), calrito().getString("com.calrito.user.device_token", ""));
        // "1" is what every reader of the key takes as the rule-based (advanced) mode.
        assertEquals("1", calrito().getString("KEY_GLOBAL_MODE_DEMAND", ""));
    }

    @Test
    public void laterStartKeepsTheTokenAndSeedsAnEmptyModeFromModeProxy() {
        // commit writes synchronously, so the kept token and MODE_PROXY "0" are stored, and the
        // mode key is gone, before onCreate runs on the next line.
        calrito().edit().putString("com.calrito.user.device_token", "kept")
                .putString("MODE_PROXY", "0").remove("KEY_GLOBAL_MODE_DEMAND").commit();
        ((NthbeApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("kept", calrito().getString("com.calrito.user.device_token", ""));
        assertEquals("0", calrito().getString("KEY_GLOBAL_MODE_DEMAND", ""));
    }
}
