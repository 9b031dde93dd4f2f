/*
 * Checks that NativeNodeSelection accepts the completion of only its latest begun request, and
 * only once.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeNodeSelectionTest {
    @Test
    public void onlyThePendingRequestOfTheCurrentRevisionCompletes() {
        try (NativeNodeSelection selection = new NativeNodeSelection()) {
            selection.resetAccount(1);
            long first = selection.begin(100);
            long second = selection.begin(101);
            // Each begin returns an id above zero and above the one before.
            assertTrue(first > 0 && second > first);

            // The first request was superseded by the second, so completing it fails with a
            // non-zero result.
            assertNotEquals(0, selection.complete(first, 2, new byte[] {1}));
            assertEquals(0, selection.complete(second, 1, new byte[] {7}));
            // A second completion of the same request is refused.
            assertNotEquals(0, selection.complete(second, 1, new byte[] {7}));
            // snapshot()[2] holds the id of the request that completed.
            assertEquals(second, selection.snapshot()[2]);
        }
    }
}
