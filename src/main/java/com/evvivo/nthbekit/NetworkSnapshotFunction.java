/*
 * Turns a network's capabilities and link properties into a NetworkSnapshot used for ranking, or
 * returns null when the system has no capabilities for the network.
 */
package com.evvivo.nthbekit;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.function.Function;

public final class NetworkSnapshotFunction implements Function<Network, NetworkSnapshot> {
	public final ConnectivityManager connectivity;

	public NetworkSnapshotFunction(ConnectivityManager connectivity) {
		this.connectivity = connectivity;
	}

	@Override
	public NetworkSnapshot apply(Network network) {
		final var capabilities = this.connectivity.getNetworkCapabilities(network);
		final var properties = this.connectivity.getLinkProperties(network);
		if (capabilities == null)
			return null;
		final var vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
		final var interfaceName = properties == null ? null : properties.getInterfaceName();
		// A network counts as usable only with a non-empty interface name and at least one link
		// address or route; missing link properties make it unusable.
		final var hasAddress = properties != null
		    && (!properties.getLinkAddresses().isEmpty()
		    || !properties.getRoutes().isEmpty());
		final var usable = interfaceName != null
		    && !interfaceName.isEmpty()
		    && hasAddress;
		// Set when any route is a default route, whatever its address family.
		var defaultRoute = false;
		if (properties != null)
			for (final var route : properties.getRoutes())
				if (route != null && route.isDefaultRoute()) {
					defaultRoute = true;
					break;
				}
		// Ethernet ranks above Wi-Fi, Wi-Fi above cellular, cellular above anything else.
		final var transportRank = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
		    ? 16
		    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
		    ? 12
		    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
		    ? 8
		    : 4;
		// Transports are tested Ethernet first, so a network reporting both Wi-Fi and cellular
		// ranks 12; below Android 9 the foreground capability is not read and is passed as true.
		return new NetworkSnapshot(
		    vpn,
		    usable,
		    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
		    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
		    Build.VERSION.SDK_INT < Build.VERSION_CODES.P
		    || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND),
		    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
		    defaultRoute,
		    transportRank,
		    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
	}
}
