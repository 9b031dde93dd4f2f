/*
 * Predicate over LinkAddress or RouteInfo objects, with kind choosing which.
 */
package com.evvivo.nthbekit;

import android.net.LinkAddress;
import android.net.RouteInfo;

import java.net.Inet4Address;
import java.util.function.Predicate;

/**
 * Kind 0 matches the tunnel's own 10.77.0.2/32 link address; any other kind
 * matches an IPv4 default route.
 */
public final class RouteAddressFilter implements Predicate {
    public final int kind;

    public RouteAddressFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(Object o) {
        switch (kind) {
            case 0: {
                // An object of the other type throws ClassCastException instead of returning
                // false.
                final LinkAddress address = (LinkAddress) o;
                return "10.77.0.2".equals(
                        address.getAddress().getHostAddress())
                        && address.getPrefixLength() == 32;
            }
            default: {
                final RouteInfo route = (RouteInfo) o;
                // isDefaultRoute holds for both IPv4 and IPv6 default routes, so the destination's
                // address type picks the IPv4 one.
                return route.isDefaultRoute()
                        && route.getDestination().getAddress() instanceof Inet4Address;
            }
        }
    }
}
