/*
 * Builds a key for the network that carries traffic outside a VPN, or returns null when none can
 * be found. The active network is used when its snapshot is present and not rejected. Otherwise
 * the underlying network pinned by UnderlayMonitor is ranked by UdpCapabilityCache.selectBest, and
 * failing that all networks are ranked. The key is made from the chosen network's interface name,
 * link addresses, default routes and DNS servers.
 */
package com.evvivo.nthbekit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public final class NetworkInfoSupplier implements Supplier<String> {
	public final Context context;

	public NetworkInfoSupplier(Context context) {
		this.context = context;
	}

	@Override
	public String get() {
		final var connectivity = this.context.getSystemService(ConnectivityManager.class);
		if (connectivity == null)
			return null;
		final var callerActive = connectivity.getActiveNetwork();
		final var callerCapabilities = callerActive == null
		    ? null
		    : connectivity.getNetworkCapabilities(callerActive);
		// All networks are only enumerated when the active network is missing, unknown or a VPN,
		// or when its snapshot turns out to be null.
		Network[] carriers;
		// With a usable non-VPN active network the full list is not needed yet, so it is not
		// fetched here.
		if (callerActive != null && callerCapabilities != null
		    && !callerCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
			carriers = null;
		else
			carriers = allNetworks(connectivity);
		final var underlay = UnderlayMonitor.current;
		final var pinned = underlay == null ? null : underlay.getUnderlyingNetwork();
		final var snapshots = new NetworkSnapshotFunction(connectivity);
		final List<Network> track = pinned == null ? null : Collections.singletonList(pinned);
		NetworkSnapshot snapshot;
		Network carrier;
		// When the active network's snapshot is present and not rejected the choice ends here, so
		// an active network that is not eligible yields null even if other networks exist.
		if (callerActive != null
		    && (snapshot = snapshots.apply(callerActive)) != null
		    && !snapshot.rejected)
			// A non-VPN active network is taken as it is, or not at all when it is unusable.
			carrier = snapshot.eligible ? callerActive : null;
		else if (track == null
		    || track.isEmpty()
		    || (carrier = UdpCapabilityCache.selectBest(track, snapshots)) == null) {
			if (carriers == null)
				carriers = allNetworks(connectivity);
			carrier = carriers == null || carriers.length == 0
			    ? null
			    : UdpCapabilityCache.selectBest(Arrays.asList(carriers), snapshots);
		}
		final var properties = carrier == null ? null : connectivity.getLinkProperties(carrier);
		if (properties == null)
			return null;
		final var addresses = new ArrayList<InetAddress>();
		for (final var address : properties.getLinkAddresses())
			if (address != null && address.getAddress() != null)
				addresses.add(address.getAddress());
		final var routes = new ArrayList<String>();
		for (final var route : properties.getRoutes()) {
			if (route == null || !route.isDefaultRoute())
				continue;
			final var gateway = route.getGateway();
			final var gatewayText = gateway == null || gateway.isLinkLocalAddress()
			    ? ""
			    : gateway.getHostAddress();
			routes.add(route.getDestination() + "->" + (gatewayText == null ? "" : gatewayText));
		}
		return NthbeKitHelper.buildNetworkKey(properties.getInterfaceName(),
		    addresses,
		    routes,
		    properties.getDnsServers(),
		    0);
	}

	/**
	 * A failure here becomes null, which the caller treats like an empty list, so no carrier is
	 * found.
	 */
	private static Network[] allNetworks(ConnectivityManager connectivity) {
		try {
			return connectivity.getAllNetworks();
		} catch (final RuntimeException error) {
			return null;
		}
	}
}
