/*
 * Checks NativeUdpCapabilityPolicy in two ways: through the instance calls decide and completed
 * for one key at given times, and through the static helpers cached, prune and timeoutMs. The
 * instance is closed by try-with-resources before the static checks run.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The UDP relay check policy: a known verdict is kept, a probe is allowed once per cooldown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeUdpCapabilityPolicyTest {
    @Test
    public void verdictsAreKeptProbesWaitOutTheCooldownAndOldVerdictsArePruned() {
        try (NativeUdpCapabilityPolicy policy = new NativeUdpCapabilityPolicy()) {
            assertEquals(2, policy.decide("node@wifi", 2, false, true, true, 100.0));
            assertEquals(0, policy.decide("node@wifi", 0, false, false, true, 100.0));
            assertEquals(3, policy.decide("node@wifi", 0, false, true, true, 100.0));
            policy.completed("node@wifi", 0, 101.0);
            // After completed at 101, a probe at 110 gives 4 while one at 140 gives 3 again, so
            // the wait ends between 9 and 39 time units after completion.
            assertEquals(4, policy.decide("node@wifi", 0, false, true, true, 110.0));
            assertEquals(3, policy.decide("node@wifi", 0, false, true, true, 140.0));
        }
        // Times are in seconds: day is 86,400, so 10.5 * day is 907,200.
        double day = 24 * 3600;
        assertEquals(1, NativeUdpCapabilityPolicy.cached(1, 10 * day, 10.5 * day));
        assertEquals(0, NativeUdpCapabilityPolicy.cached(2, 10 * day, 10.5 * day));
        assertArrayEquals(new int[] {1, 0, 1}, NativeUdpCapabilityPolicy.prune(
                new int[] {1, 2, 1}, new double[] {10 * day, 9 * day, -0.001}, 2, 10.5 * day));
        assertEquals(3000, NativeUdpCapabilityPolicy.timeoutMs());
    }
}
