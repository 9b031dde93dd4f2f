package com.evvivo.nthbe.android.core;

import static org.junit.Assert.assertEquals;

import com.evvivo.nthbe.android.nthbe.domain.VpnConnectionState;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The VPN state holder: what the service publishes reaches the screen that listens. */
public class NthbeNativeVpnStateTest {

    @After
    public void reset() {
        NthbeNativeVpnState.observe(null);
        NthbeNativeVpnState.observeNotices(null);
        NthbeNativeVpnState.publish(VpnConnectionState.STOPPED, false);
        NthbeNativeVpnState.takeFailure();
    }

    @Test
    public void publishedStatesReachTheObserverOnceEachAndAFailureIsTakenOnce() {
        List<VpnConnectionState> seen = new ArrayList<>();
        NthbeNativeVpnState.observe(seen::add);
        NthbeNativeVpnState.publish(VpnConnectionState.CONNECTING);
        NthbeNativeVpnState.publish(VpnConnectionState.CONNECTING);
        NthbeNativeVpnState.publish(VpnConnectionState.RUNNING);
        NthbeNativeVpnState.recordFailure(NthbeNativeVpnState.FAILURE_PLAN_EXPIRED);
        NthbeNativeVpnState.publish(VpnConnectionState.STOPPED);

        assertEquals(List.of(VpnConnectionState.STOPPED, VpnConnectionState.CONNECTING,
                VpnConnectionState.RUNNING, VpnConnectionState.STOPPED), seen);
        assertEquals(NthbeNativeVpnState.FAILURE_PLAN_EXPIRED, NthbeNativeVpnState.takeFailure());
        assertEquals(NthbeNativeVpnState.FAILURE_NONE, NthbeNativeVpnState.takeFailure());
    }

    @Test
    public void aNoticeWithoutListenerWaitsForTheNextOne() {
        List<String> notices = new ArrayList<>();
        NthbeNativeVpnState.postNotice("  ");
        NthbeNativeVpnState.postNotice("Plan expired");
        NthbeNativeVpnState.observeNotices(notices::add);
        NthbeNativeVpnState.postNotice("Session ended");

        assertEquals(List.of("Plan expired", "Session ended"), notices);
    }
}
