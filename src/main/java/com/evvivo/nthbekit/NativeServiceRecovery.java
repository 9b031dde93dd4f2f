/*
 * Wraps a native recovery store for one service host. The constructor validates the host, creates
 * the store in a no-backup directory (retrying the built-in hosts without packaged seeds), imports
 * legacy preference state for the default host, and starts watching the default network. Most
 * operations first check that the native handle is still open, and close() releases the network
 * callback, the handle and the installed socket protector. A version client must be attached
 * through attachTo before execute may run. The first execute installs the native transport, and
 * later calls only swap the protector held in a shared reference.
 */
package com.evvivo.nthbekit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/** Native service recovery store for one service host. */
public final class NativeServiceRecovery implements AutoCloseable {
	private static final int DIRECT_TIMEOUT_MS = 8_000;
	private static final String PREFERENCES = "nthbe-service-bootstrap";
	private static final String CHECKPOINT_ISSUED =
			"native-checkpoint-issued-v1";
	private static final String CHECKPOINT_DIGEST =
			"native-checkpoint-digest-v1";
	private static final String LEGACY_ISSUED_AT = "latest-issued-at-v1";
	private static final String STORE_DIRECTORY = "nthbekit-service-recovery";

	private final String serviceHost;
	private final String setupNote;
	/**
	 * Shared with the native transport through a SocketProtectorAdapter, so replacing the value
	 * here changes the protector for later native calls without reinstalling the transport;
	 * cleared on close.
	 */
	private final AtomicReference<NativeTun.SocketProtector>
			socketProtector = new AtomicReference<>();
	private ConnectivityManager connectivity;
	private ConnectivityManager.NetworkCallback networkWatch;
	private Network defaultNetwork;
	/**
	 * Null means no override: the offline state then follows whether a default network is known.
	 */
	private Boolean simulatedOffline;
	/**
	 * Guarded by this object's lock; once set, execute skips nativeSetTransport.
	 */
	private boolean transportSet;
	/**
	 * Set by attachTo and read without the lock at the start of execute.
	 */
	volatile boolean joined;
	/**
	 * Zero means closed or not yet created; open() and applyOffline() test this.
	 */
	private long handle;

	/** Creates the recovery store for the default service host. */
	public NativeServiceRecovery(
		Context context,
		byte[] primarySeeds,
		byte[] emergency2026RootPublicKey,
		byte[] emergency2027RootPublicKey
	) {
		this(
			context,
			"www.service.example",
			primarySeeds,
			emergency2026RootPublicKey,
			emergency2027RootPublicKey
		);
	}

	/** Creates a recovery store for the given service host. */
	public NativeServiceRecovery(
		Context context,
		String serviceHost,
		byte[] packagedSeeds,
		byte[] emergency2026Root,
		byte[] emergency2027Root
	) {
		Objects.requireNonNull(serviceHost);
		this.serviceHost = serviceHost;
		// Only lowercase letters, digits, dots and hyphens, 1 to 253 characters, with at least one
		// dot: "Service.example" fails on the capital and "localhost" fails for lack of a dot.
		if (!serviceHost.matches("[a-z0-9.-]{1,253}") || !serviceHost.contains("."))
			throw new IllegalArgumentException(
				"Invalid service host"
			);
		Objects.requireNonNull(context);
		context = context.getApplicationContext();
		Objects.requireNonNull(packagedSeeds);
		byte[] seeds = packagedSeeds;
		// nonempty returns copies, so zeroing them in the finally block leaves the caller's arrays
		// untouched.
		byte[] emergency2026 = nonempty(
			emergency2026Root,
			"2026 emergency root"
		);
		byte[] emergency2027 = nonempty(
			emergency2027Root,
			"2027 emergency root"
		);
		try {
			File directory =
					new File(
							context.getNoBackupFilesDir(),
							STORE_DIRECTORY
					);
			// The default host uses the base directory, and any other host gets its own
			// subdirectory named after it, so two hosts never share a store.
			if (!serviceHost.equals("www.service.example"))
				directory = new File(directory, serviceHost);
			String migrationNote = null;
			int[] status = new int[1];
			// isDirectory is checked again after mkdirs fails, so a directory created concurrently
			// by another caller still counts as available.
			if (!directory.isDirectory()
					&& !directory.mkdirs()
					&& !directory.isDirectory()) {
				throw new IllegalStateException(
					"Private recovery directory is unavailable"
				);
			}
			NthbeKitHelper.ensurePrivatePath(
				directory,
				true,
				true
			);
			long created =
					nativeCreate(
							serviceHost,
							seeds,
							emergency2026,
							emergency2027,
							directory.getPath(),
							status
					);
			String seedNote = null;
			// Built-in hosts retry without the packaged seeds
			if (created == 0L
					&& (status[0] == -1 || status[0] == -4)
					&& seeds.length > 0
					&& (serviceHost.equals("www.service-mirror.example")
							|| serviceHost.equals("www.service.example"))) {
				created =
						nativeCreate(
								serviceHost,
								new byte[0],
								emergency2026,
								emergency2027,
								directory.getPath(),
								status
						);
				seedNote =
						"Packaged seeds rejected; using the primary"
						+ " host and signed manifest";
			}
			// After any retry, status -1 is reported as bad configuration and every other failure
			// as unavailability together with its code.
			if (created == 0L && status[0] == -1) {
				throw new IllegalArgumentException(
					"Service recovery rejected the configured host,"
					+ " packaged routes or private store"
				);
			}
			if (created == 0L) {
				throw new IllegalStateException(
					"Service recovery unavailable: " + status[0]
				);
			}
			handle = created;
			// Legacy preference state is imported only for the default host.
			if (serviceHost.equals("www.service.example"))
				migrationNote = migrate(context);
			// A seed-rejection note takes precedence over the migration note.
			setupNote = seedNote != null
					? seedNote
					: migrationNote;
			watchNetwork(context);
		} catch (RuntimeException | Error e) {
			// handle is still zero if creation failed, so close() then only clears the protector
			// and any callback.
			close();
			throw e;
		} finally {
			Arrays.fill(emergency2026, (byte) 0);
			Arrays.fill(emergency2027, (byte) 0);
		}
	}

	/** The native store handle, for a version client that uses this recovery. */
	public synchronized long nativeHandle() {
		// Throws once close() has zeroed the handle.
		open();
		return handle;
	}

	/** Attaches this recovery store to a native version client. */
	public synchronized void attachTo(long handle) {
		open();
		int status =
				NativeVersionClient.nativeUseRecovery(
						handle,
						this.handle
				);
		if (status != 0) {
			throw new IllegalStateException(
				"Service recovery not attached: " + status
			);
		}
		joined = true;
	}

	public KeyMaterial meshNatProbe(
		NativeVersionClient nativeVersionClient
	) {
		return meshNatProbe(nativeVersionClient, null);
	}

	public KeyMaterial serviceEndpoint(
		byte[] hex,
		int ofp_port
	) {
		open();
		// A null address falls back to the store's preferred route; otherwise the address must be
		// 4 or 16 bytes and the port 1 to 65535.
		if (hex == null)
			return preferredStandardEndpoint();
		endpoint(hex, ofp_port);
		return new KeyMaterial(
			hex,
			ofp_port
		);
	}

	/** Resolves the mesh NAT probe endpoint of a version client. */
	public KeyMaterial meshNatProbe(
		NativeVersionClient nativeVersionClient,
		Network network
	) {
		open();
		Objects.requireNonNull(nativeVersionClient);
		NativeVersionClient.MeshNatProbe meshNatProbe =
				nativeVersionClient.meshNatProbe();
		try {
			// Uses the first resolved address; an unresolvable host or an empty result (index 0
			// then throws) is rethrown as IllegalStateException.
			return new KeyMaterial(
				lookup(
					network,
					meshNatProbe.host
			)[0].getAddress(),
				meshNatProbe.port
			);
		} catch (Exception e) {
			throw new IllegalStateException(
				"Mesh NAT probe address is unavailable",
				e
			);
		}
	}

	public KeyMaterial serviceEndpoint(
		int ofp_port
	) {
		return serviceEndpoint(
			ofp_port,
			null
		);
	}

	/** Resolves the service host, falling back to the preferred stored route. */
	public KeyMaterial serviceEndpoint(
		int ofp_port,
		Network network
	) {
		// Null when DNS fails or finds nothing, which makes the next call use the preferred stored
		// route.
		byte[] parent =
				resolveServiceAddress(
					network
			);
		try {
			return serviceEndpoint(
				parent,
				ofp_port
			);
		} finally {
			if (parent != null) Arrays.fill(
				parent,
				(byte) 0
			);
		}
	}

	/** Runs one recovery request over a protected transport. */
	public RecoveryHandle execute(
		byte[] hex,
		int ofp_port,
		byte[] systemRoots,
		NativeTun.SocketProtector socketProtector,
		String[] headerNames,
		String[] headerValues,
		int i,
		boolean bl,
		StatusListener statusListener
	) {
		if (hex != null) endpoint(
			hex,
			ofp_port
		);
		if (systemRoots == null || systemRoots.length == 0)
			throw new IllegalArgumentException(
				"system roots are empty"
			);
		Objects.requireNonNull(socketProtector);
		headers(
			headerNames,
			headerValues
		);
		Objects.requireNonNull(statusListener);
		// Accepts 1 through 8,388,608 (8 × 1024 × 1024).
		if (i < 1 || i > 8_388_608)
			throw new IllegalArgumentException(
				"Invalid response limit"
			);
		// attachTo must have succeeded first.
		if (!joined)
			throw new IllegalStateException(
				"No version client uses this service recovery"
			);
		NativeVersionClient.Request request = null;
		synchronized (this) {
			open();
			// Set before the transport check, so every call, the first included, publishes its own
			// protector to the native adapter.
			this.socketProtector.set(socketProtector);
			if (!transportSet) {
				AtomicReference<NativeTun.SocketProtector> protectorRef =
						this.socketProtector;
				try {
					int status =
							nativeSetTransport(
									handle,
									systemRoots,
									new SocketProtectorAdapter(0, protectorRef),
									headerNames,
									headerValues
							);
					if (status != 0) {
						throw new IllegalStateException(
							"Service recovery transport rejected: "
							+ status
						);
					}
					transportSet = true;
				} catch (RuntimeException | Error e) {
					// A failed install leaves no protector behind, and transportSet stays false,
					// so the next call tries again.
					protectorRef.set(null);
					throw e;
				}
			}
		}
		try {
			try (NativeVersionClient.Transport transport =
					new NativeVersionClient.Transport(
							hex,
							ofp_port,
							systemRoots,
							8_000,
							null
					)) {
				// statusListener must be a RecoveryRequests.Task whose headers hold names at index
				// 0 and values at index 1; other listener types fail this cast.
				RecoveryRequests.Task task =
						(RecoveryRequests.Task) statusListener;
				String[][] taskHeaders = (String[][]) task.headers;
				request =
						((RecoveryRequests.RequestFactory) task.factory).create(
								transport,
								taskHeaders[0],
								taskHeaders[1]
						);
				// The transport is closed when the try block exits, after run() returns; the
				// request itself is handed to the RecoveryHandle.
				return new RecoveryHandle(
					request.run(),
					request
				);
			}
		} catch (RuntimeException | Error e) {
			// Closes the request only if the factory created it before the failure.
			if (request != null) request.close();
			throw e;
		}
	}

	/** Resolves the service host, then runs the recovery request. */
	public RecoveryHandle execute(
		int ofp_port,
		byte[] systemRoots,
		NativeTun.SocketProtector socketProtector,
		String[] headerNames,
		String[] headerValues,
		int i,
		boolean bl,
		StatusListener statusListener
	) {
		// Resolves with the process default network; on failure the address is null and the
		// overload skips endpoint validation.
		byte[] parent =
				resolveServiceAddress(
					null
			);
		try {
			return execute(
				parent,
				ofp_port,
				systemRoots,
				socketProtector,
				headerNames,
				headerValues,
				i,
				bl,
				statusListener
			);
		} finally {
			if (parent != null) Arrays.fill(
				parent,
				(byte) 0
			);
		}
	}

	/** Protects a socket through the currently installed protector. */
	public static boolean protectSocket(
		AtomicReference reference,
		int i
	) {
		return protectFromReference(
			reference,
			i
		);
	}

	public synchronized void networkOffline(
		Boolean simulatedOffline
	) {
		this.simulatedOffline = simulatedOffline;
		applyOffline();
	}

	public synchronized void defaultNetwork(
		Network network,
		boolean default_
	) {
		// A non-default report changes nothing unless it concerns the network currently recorded
		// as default. Any other network returns before the native state is touched.
		if (default_)
			defaultNetwork = network;
		else if (network.equals(defaultNetwork))
			defaultNetwork = null;
		else
			return;
		applyOffline();
	}

	public synchronized KeyMaterial preferredStandardEndpoint() {
		open();
		byte[] preferredEndpoint =
				nativePreferredEndpoint(handle);
		// The native result is an address followed by a two-byte port: 6 bytes for IPv4, 18 for
		// IPv6.
		if (preferredEndpoint == null
				|| (preferredEndpoint.length != 6
						&& preferredEndpoint.length != 18)) {
			throw new IllegalStateException(
				"No standard service route"
			);
		}
		// The last two bytes form a big-endian port, masked with 255 to avoid sign extension:
		// bytes 0x01, 0xBB give (1 << 8) | 187 = 443.
		int rtree_limit =
				(preferredEndpoint[preferredEndpoint.length - 2]
						& 255) << 8
				| preferredEndpoint[
						preferredEndpoint.length - 1
					] & 255;
		// Drops the two port bytes, leaving a 4- or 16-byte address.
		return new KeyMaterial(
			Arrays.copyOf(
				preferredEndpoint,
				preferredEndpoint.length
						- 2
			),
			rtree_limit
		);
	}

	public synchronized ServiceRecoveryStats stats() {
		open();
		// The native counters are wrapped as returned.
		long[] hs = nativeStats(handle);
		nativeLastSeed(
				handle,
				false
		);
		nativeLastSeed(
				handle,
				true
		);
		return new ServiceRecoveryStats(hs);
	}

	public synchronized void reset() {
		open();
		int status =
				nativeReset(
						handle
				);
		// A nonzero status means the native store did not persist the reset.
		if (status != 0) {
			throw new IllegalStateException(
				"Service recovery reset was not saved: "
				+ status
			);
		}
	}

	/** Resets the transient health of the recovery store. */
	public synchronized void resetTransientHealth() {
		open();
		int status =
				nativeResetHealth(
						handle
				);
		if (status != 0) {
			throw new IllegalStateException(
				"Service recovery health reset was not saved: "
				+ status
			);
		}
	}

	public String setupNote() {
		return setupNote;
	}

	/**
	 * Can be called more than once, since each resource is released only while still set. Failures
	 * in unregistering are ignored so that the native handle is still freed.
	 */
	@Override public synchronized void close() {
		ConnectivityManager.NetworkCallback callback =
				networkWatch;
		if (callback != null) {
			try {
				connectivity.unregisterNetworkCallback(
					callback
				);
			} catch (RuntimeException e) {
			}
			networkWatch = null;
		}
		long handle = this.handle;
		if (handle != 0L) {
			nativeClose(handle);
			this.handle = 0L;
		}
		socketProtector.set(null);
	}

	private synchronized void open() {
		if (handle == 0L)
			throw new IllegalStateException(
				"Service recovery closed"
			);
	}

	private static byte[] nonempty(
		byte[] bytes,
		String name
	) {
		// Null fails with the given name, and an empty array is rejected after the copy.
		byte[] t =
				(byte[]) Objects.requireNonNull(
					bytes,
					name
			).clone();
		if (t.length == 0)
			throw new IllegalArgumentException(
				name + " is empty"
			);
		return t;
	}

	private static void endpoint(
		byte[] hex,
		int ofp_port
	) {
		Objects.requireNonNull(hex);
		// && binds tighter than ||, so this reads (length not 4 and not 16) or the port is outside
		// 1 to 65535.
		if (hex.length != 4
				&& hex.length != 16
				|| ofp_port < 1
				|| ofp_port > 65_535) {
			throw new IllegalArgumentException(
				"Invalid primary endpoint"
			);
		}
	}

	private static void headers(
		String[] key,
		String[] value
	) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		// Names and values must pair up, with at most eight pairs and no null entries; empty
		// arrays pass.
		if (key.length != value.length
				|| key.length > 8)
			throw new IllegalArgumentException(
				"Invalid product headers"
			);
		for (int i = 0;
				i < key.length;
				i++) {
			Objects.requireNonNull(
				key[i]
			);
			Objects.requireNonNull(
				value[i]
			);
		}
	}

	private static boolean protectFromReference(
		AtomicReference ref,
		int i
	) {
		// Casts the current value of the reference and calls protect on it with the given int.
		return ((NativeTun.SocketProtector) ref.get()).protect(
			i
		);
	}

	private byte[] resolveServiceAddress(
		Network network
	) {
		try {
			InetAddress[] lookup =
					lookup(
						network,
						serviceHost
				);
			return lookup.length == 0
					? null
					: lookup[0].getAddress();
		} catch (Exception e) {
			return null;
		}
	}

	private static InetAddress[] lookup(
		Network network,
		String string
	) throws UnknownHostException {
		// With a network, DNS goes through that network; without one, through the process default.
		return network != null
				? network.getAllByName(string)
				: InetAddress.getAllByName(string);
	}

	/** Imports the legacy Java recovery state from shared preferences. */
	private String migrate(
		Context context
	) {
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// The checkpoint is kept only when its issue time is positive and its digest decodes from
		// Base64 to exactly 32 bytes; otherwise both are dropped.
		long issued_at =
				sharedPreferences.getLong(
						CHECKPOINT_ISSUED,
						0L
				);
		// A negative legacy floor is clamped to 0.
		long max =
				Math.max(
					0L,
					sharedPreferences.getLong(
						LEGACY_ISSUED_AT,
						0L
				)
			);
		String string =
				sharedPreferences.getString(
						CHECKPOINT_DIGEST,
						null
				);
		byte[] digest = null;
		if (issued_at > 0L && string != null) {
			try {
				digest = Base64.getDecoder().decode(
					string
				);
			} catch (IllegalArgumentException ex) {
			}
		}
		if (digest == null || digest.length != 32) {
			issued_at = 0L;
			digest = null;
		}
		String manifest =
				sharedPreferences.getString(
						"signed-manifest-v1",
						null
				);
		String lastSeed =
				sharedPreferences.getString(
						"last-successful-seed-v1",
						null
				);
		String lastEmergencySeed =
				sharedPreferences.getString(
						"last-successful-emergency-seed-v1",
						null
				);
		String manifestClient =
				sharedPreferences.getString(
						"manifest-client-v1",
						null
				);
		// Nothing stored at all means no import and no note.
		if (issued_at == 0L
				&& max == 0L
				&& manifest == null
				&& lastSeed == null
				&& lastEmergencySeed == null
				&& manifestClient == null) {
			return null;
		}
		byte[] token = manifest == null
				? null
				: manifest.getBytes(
						StandardCharsets.UTF_8
				);
		try {
			int status =
					nativeImport(
							handle,
							issued_at,
							digest,
							max,
							token,
							lastSeed,
							lastEmergencySeed,
							manifestClient
					);
			// Status -10 from the import returns no note; 0 returns a summary of what was
			// imported.
			if (status == -10) return null;
			if (status == 0) {
				return "migrated Java service recovery state:"
						+ " checkpoint " + issued_at
						+ ", issued_at floor " + max
						+ ", manifest "
						+ (token != null)
						+ ", last seeds " + lastSeed
						+ "/" + lastEmergencySeed;
			}
			// On any other status, a second import sends only the checkpoint and floor, dropping
			// the manifest, seeds and client.
			int partialStatus =
					nativeImport(
							handle,
							issued_at,
							digest,
							max,
							null,
							null,
							null,
							null
					);
			return "Java service recovery state partly migrated"
					+ " (status " + status
					+ ", checkpoint and floor "
					+ (partialStatus == 0
							? "kept"
							: "refused: " + partialStatus)
					+ ")";
		} finally {
			// The manifest bytes and digest are zeroed whether or not the import succeeds.
			if (token != null) Arrays.fill(
				token,
				(byte) 0
			);
			if (digest != null) Arrays.fill(
				digest,
				(byte) 0
			);
		}
	}

	private void watchNetwork(
		Context context
	) {
		ConnectivityManager systemService =
				context.getSystemService(ConnectivityManager.class);
		// Without a ConnectivityManager, no callback is registered and the offline state is never
		// pushed from here.
		if (systemService == null) return;
		NativeNetworkCallback watcher =
				new NativeNetworkCallback(2, this);
		synchronized (this) {
			connectivity = systemService;
			// Samples the current network and applies it before registering, so the store starts
			// with a known offline state.
			defaultNetwork =
					systemService.getActiveNetwork();
			applyOffline();
			try {
				// If registration throws, networkWatch stays null and close() has nothing to
				// unregister.
				systemService.registerDefaultNetworkCallback(watcher);
				networkWatch = watcher;
			} catch (RuntimeException ex) {
			}
		}
	}

	private synchronized void applyOffline() {
		long handle = this.handle;
		// Skipped once the store is closed.
		if (handle == 0L) return;
		Boolean simulatedOffline = this.simulatedOffline;
		// Offline follows the override when set; otherwise it is true when no default network is
		// recorded.
		nativeSetOffline(
				handle,
				simulatedOffline != null
						? simulatedOffline
						: defaultNetwork == null
			);
	}

	private static native long nativeCreate(
		String host,
		byte[] seeds,
		byte[] emergency2026Root,
		byte[] emergency2027Root,
		String directory,
		int[] status
	);

	private static native int nativeImport(
		long handle,
		long issued_at,
		byte[] digest,
		long anti_rollback_version,
		byte[] manifest,
		String lastSeed,
		String lastEmergencySeed,
		String manifestClient
	);

	private static native long[] nativeStats(
		long handle
	);

	private static native int nativeSetTransport(
		long handle,
		byte[] systemRoots,
		NativeTun.SocketProtector socketProtector,
		String[] headerNames,
		String[] headerValues
	);

	private static native int nativeSetOffline(
		long handle,
		boolean offline
	);

	private static native int nativeReset(
		long handle
	);

	private static native int nativeResetHealth(
		long handle
	);

	private static native byte[] nativePreferredEndpoint(
		long handle
	);

	private static native String nativeLastSeed(
		long handle,
		boolean emergency
	);

	private static native void nativeClose(
		long handle
	);

	static {
		// Loads the JNI library when the class is initialized, before any native method runs.
		System.loadLibrary("nthbekit_jni");
	}
}
