/*
 * Checks gatewayRoutes on one mixed list of exported networks with one local network, and on two
 * empty lists.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Mesh gateway routes a VPN adds: exported networks that do not clash with local ones. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeMeshTraversalTest {
    @Test
    public void gatewayRoutesLeaveOutDefaultsDuplicatesAndLocalNetworks() {
        assertArrayEquals(new String[] {"10.20.0.0/16", "172.16.5.0/24"}, NativeMeshTraversal.gatewayRoutes(
                new String[] {"10.20.3.4/16", "0.0.0.0/0", "192.168.1.0/24", "10.20.0.0/16", "172.16.5.9/24", "bad"},
                new String[] {"192.168.1.77/24"}));
        assertEquals(0, NativeMeshTraversal.gatewayRoutes(new String[0], new String[0]).length);
    }
}
