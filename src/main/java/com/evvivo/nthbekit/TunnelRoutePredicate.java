package com.evvivo.nthbekit;

/**
 * Kind 0 matches the tunnel's /32 IPv4 link address; any other kind matches an
 * IPv4 default route.
 */
public final class TunnelRoutePredicate implements java.util.function.Predicate<Object> {
    public final int kind;

    public TunnelRoutePredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0: {
                android.net.LinkAddress address = (android.net.LinkAddress) value;
                // The address is compared in its dotted string form, so the prefix length must
                // also be exactly 32.
                return "10.77.0.2".equals(address.getAddress().getHostAddress()) && address.getPrefixLength() == 32;
            }
            default: {
                android.net.RouteInfo route = (android.net.RouteInfo) value;
                return route.isDefaultRoute() && route.getDestination().getAddress() instanceof java.net.Inet4Address;
            }
        }
    }
}
