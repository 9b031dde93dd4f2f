/*
 * Fills NatSessionManager's static table to MAX_SESSION_COUNT, then adds two more sessions to see
 * which existing one each creation evicts. tearDown clears the table so the next test starts
 * empty.
 */
package com.evvivo.nthbe.android.core.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The NAT table's limit: a full table first drops the sessions idle past the timeout, else the oldest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NatSessionManagerTest {

    /**
     * One remote address for every session, so only the local port, the key getSession uses, tells
     * them apart.
     */
    private static final int REMOTE = 0xC0000201;

    @After
    public void tearDown() {
        NatSessionManager.clear();
    }

    @Test
    public void aFullTableDropsIdleSessionsFirstThenTheOldest() {
        for (int port = 1; port <= NatSessionManager.MAX_SESSION_COUNT; port++) {
            // LastNanoTime of now plus port makes port 1 the oldest and each higher port newer,
            // whatever the clock's resolution.
            NatSessionManager.createSession(port, REMOTE, (short) 80).LastNanoTime = System.nanoTime() + port;
        }
        // Pushes port 300 back by the timeout plus one second, so it is the only idle session.
        NatSessionManager.getSession(300).LastNanoTime -= NatSessionManager.SESSION_TIMEOUT_NS + 1_000_000_000L;

        // The table is full, and the idle port 300 goes instead of port 1, the oldest; the count
        // stays at the maximum.
        NatSessionManager.createSession(1000, REMOTE, (short) 80);
        assertNull("idle past the timeout", NatSessionManager.getSession(300));
        assertNotNull("the oldest live one stays while an idle one could go", NatSessionManager.getSession(1));
        assertEquals(NatSessionManager.MAX_SESSION_COUNT, NatSessionManager.getSessionCount());

        // No idle session is left, so port 1, the smallest LastNanoTime, is evicted.
        NatSessionManager.createSession(1001, REMOTE, (short) 80);
        assertNull("no idle one left: the oldest goes", NatSessionManager.getSession(1));
        assertNotNull(NatSessionManager.getSession(2));
        assertEquals(NatSessionManager.MAX_SESSION_COUNT, NatSessionManager.getSessionCount());
    }
}
