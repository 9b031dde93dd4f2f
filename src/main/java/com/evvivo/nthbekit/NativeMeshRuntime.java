/*
 * Owns a native mesh runtime handle and controls its lifecycle: one worker thread runs either the
 * control loop or a single refresh pass, callers query or change the runtime through static native
 * calls, and close tears it all down once. Two guards keep the handle from being freed while a
 * call still uses it. Synchronized methods hold the monitor across their native call, and the
 * unsynchronized device and relay actions bump a counter that close waits to drain. close zeroes
 * the handle first, so any later call throws IllegalStateException, then cancels, joins the
 * worker, waits for the counter, frees the native runtime and releases the owner, identity and
 * listener.
 */
package com.evvivo.nthbekit;

import java.nio.charset.StandardCharsets;

public final class NativeMeshRuntime implements AutoCloseable {
  private final NativeVersionClient owner;
  private final NativeMeshIdentity identity;
  private final NativeTun tun;
  private final NativeLocalService localService;
  private final NativeMeshListener meshListener;
  private Thread worker;
  /**
   * Stays Integer.MIN_VALUE until a worker's native call returns; if that call throws, await still
   * reports this starting value.
   */
  private volatile int result = Integer.MIN_VALUE;
  /**
   * Zero means closed; only close writes it, and it does so under the monitor.
   */
  private long handle;
  /**
   * Counts native calls running outside the monitor that still use the handle; close waits for it
   * to reach zero before freeing the runtime.
   */
  private int removals;

  public NativeMeshRuntime(
      long handle,
      NativeVersionClient owner,
      NativeMeshIdentity identity,
      NativeTun tun,
      NativeLocalService localService,
      NativeMeshListener meshListener) {
    this.handle = handle;
    this.owner = owner;
    this.identity = identity;
    this.tun = tun;
    this.localService = localService;
    this.meshListener = meshListener;
  }

  /**
   * Joins whichever worker start or startRefresh created and returns its stored result; the join
   * makes the worker's write to result visible here. Calling it before either start throws.
   */
  public int await() throws InterruptedException {
    final Thread current;
    synchronized (this) {
      current = worker;
      if (current == null) throw new IllegalStateException("Mesh runtime is not started");
    }
    current.join();
    return result;
  }

  /**
   * Reads the handle and registers an in-flight call under the monitor, so close, which zeroes the
   * handle under the same monitor, either sees this call counted or makes it throw. Each
   * successful call must be paired with endAction in a finally block.
   */
  private long beginAction() {
    final long current;
    synchronized (this) {
      current = handle;
      if (current == 0L) throw new IllegalStateException("Mesh runtime closed");
      removals += 1;
    }
    return current;
  }

  /**
   * Wakes close, which waits on this monitor until the counter drops to zero.
   */
  private void endAction() {
    synchronized (this) {
      removals -= 1;
      notifyAll();
    }
  }

  /**
   * Runs the native call without holding the monitor, so a slow block does not stall the
   * synchronized queries or cancel, while the counter keeps close from freeing the handle
   * meanwhile. The native status code is returned unchanged.
   */
  public int blockDevice(String device) {
    final long current = beginAction();
    try {
      return NativeVersionClient.nativeMeshRuntimeBlockDevice(current, device);
    } finally {
      endAction();
    }
  }

  public BlockedDevice[] blockedDevices() {
    final long current = beginAction();
    try {
      final BlockedDevice[] devices =
          NativeVersionClient.nativeMeshRuntimeBlockedDevices(current);
      if (devices == null) throw new IllegalStateException("Blocked Mesh devices unavailable");
      return devices;
    } finally {
      endAction();
    }
  }

  /**
   * Asks the native runtime to stop and does nothing once closed; being synchronized, it waits for
   * any synchronized query in progress.
   */
  public synchronized void cancel() {
    final long current = handle;
    if (current != 0L) NativeVersionClient.nativeMeshRuntimeCancel(current);
  }

  @Override
  public void close() {
    final long current;
    final Thread running;
    synchronized (this) {
      current = handle;
      running = worker;
      // Second and later closes return at once.
      if (current == 0L) return;
      // A thread cannot join itself, so closing from the worker would hang at the join below.
      if (running == Thread.currentThread()) {
        throw new IllegalStateException("Close Mesh runtime after its worker returns");
      }
      // Zeroing the handle before unlocking makes every later call fail fast, so from here on the
      // in-flight counter can only fall.
      handle = 0L;
    }
    // Cancelling outside the monitor lets the worker's native run return, so the join below can
    // end.
    NativeVersionClient.nativeMeshRuntimeCancel(current);
    boolean interrupted = false;
    if (running != null) {
      // Interrupts are recorded instead of ending the wait, since freeing the runtime while the
      // worker still runs would leave it using a freed handle; the flag is restored at the end.
      while (running.isAlive()) {
        try {
          running.join();
        } catch (InterruptedException ignored) {
          interrupted = true;
        }
      }
    }
    synchronized (this) {
      while (removals > 0) {
        try {
          wait();
        } catch (InterruptedException ignored) {
          interrupted = true;
        }
      }
    }
    // Reached only after the worker has ended and no counted call remains.
    NativeVersionClient.nativeMeshRuntimeClose(current);
    owner.releaseMeshRuntime();
    identity.releaseRuntime();
    if (meshListener != null) meshListener.releaseRuntime();
    if (interrupted) Thread.currentThread().interrupt();
  }

  /**
   * Holds the monitor across the native call, so close cannot zero and free the handle while it
   * runs.
   */
  public synchronized String deviceName() {
    final long current = handle;
    if (current == 0L) throw new IllegalStateException("Mesh runtime closed");
    final String name = NativeVersionClient.nativeMeshRuntimeDeviceName(current);
    if (name == null) throw new IllegalStateException("Mesh runtime name unavailable");
    return name;
  }

  /**
   * A nonzero native code, for example 3, is reported as IllegalArgumentException with that code
   * in the message.
   */
  public synchronized void networkChanged(long generation) {
    final long current = handle;
    if (current == 0L) throw new IllegalStateException("Mesh runtime closed");
    final int rc =
        NativeVersionClient.nativeMeshRuntimeNetworkChange(current, generation);
    if (rc != 0) {
      throw new IllegalArgumentException("Mesh network generation rejected: " + rc);
    }
  }

  public synchronized Peer[] peers() {
    final long current = handle;
    if (current == 0L) throw new IllegalStateException("Mesh runtime closed");
    final Peer[] peers = NativeVersionClient.nativeMeshRuntimePeers(current);
    if (peers == null) throw new IllegalStateException("Mesh runtime peers unavailable");
    return peers;
  }

  public synchronized void refresh() {
    final long current = handle;
    if (current == 0L) throw new IllegalStateException("Mesh runtime closed");
    NativeVersionClient.nativeMeshRuntimeRefresh(current);
  }

  public RelayPool relayPool() {
    final long current = beginAction();
    try {
      final RelayPool pool = NativeVersionClient.nativeMeshRuntimeRelayPool(current);
      if (pool == null) throw new IllegalStateException("Mesh relay pool unavailable");
      return pool;
    } finally {
      endAction();
    }
  }

  /**
   * Uses the same counting as beginAction and endAction, written inline.
   */
  public int removeDevice(String device) {
    final long current;
    synchronized (this) {
      current = handle;
      if (current == 0L) throw new IllegalStateException("Mesh runtime closed");
      removals += 1;
    }
    try {
      return NativeVersionClient.nativeMeshRuntimeRemoveDevice(current, device);
    } finally {
      synchronized (this) {
        removals -= 1;
        notifyAll();
      }
    }
  }

  public int selectRelay(long id) {
    // Negative ids are refused before the runtime is touched; zero is accepted.
    if (id < 0L) throw new IllegalArgumentException("Mesh relay id is negative");
    final long current = beginAction();
    try {
      return NativeVersionClient.nativeMeshRuntimeSelectRelay(current, id);
    } finally {
      endAction();
    }
  }

  /**
   * A runtime gets one worker for its lifetime: worker is never cleared, so start and startRefresh
   * exclude each other and neither can be repeated. The thread captures the handle read here
   * rather than reading the field later.
   */
  public synchronized void start() {
    final long current = handle;
    if (current == 0L || worker != null)
      throw new IllegalStateException("Mesh runtime already started or closed");
    worker = new Thread(() -> runControlNative(current), "nthbekit-mesh-control");
    worker.start();
  }

  public synchronized void startRefresh() {
    final long current = handle;
    if (current == 0L || worker != null)
      throw new IllegalStateException("Mesh runtime already started or closed");
    // Same one-worker rule as start, but this thread makes a single refresh pass and stores its
    // code in result.
    worker = new Thread(() -> runRefreshOnceNative(current), "nthbekit-mesh-refresh");
    worker.start();
  }

  public synchronized long[] stats() {
    final long current = handle;
    if (current == 0L) throw new IllegalStateException("Mesh runtime closed");
    final long[] stats = NativeVersionClient.nativeMeshRuntimeStats(current);
    if (stats == null) throw new IllegalStateException("Mesh runtime stats unavailable");
    return stats;
  }

  public int unblockDevice(long deviceId) {
    final long current = beginAction();
    try {
      return NativeVersionClient.nativeMeshRuntimeUnblockDevice(current, deviceId);
    } finally {
      endAction();
    }
  }

  private void runControlNative(long handle) {
    result = NativeVersionClient.nativeMeshRuntimeRun(handle);
  }

  private void runRefreshOnceNative(long handle) {
    result = NativeVersionClient.nativeMeshRuntimeRefreshOnce(handle);
  }

  /**
   * Holds relay data returned by the native runtime; each field is stored exactly as passed.
   */
  public static final class RelayPool {
    public final PoolRelay[] relays;
    public final long choice;
    public final long current;

    public RelayPool(PoolRelay[] relays, long choice, long current) {
      this.relays = relays;
      this.choice = choice;
      this.current = current;
    }
  }

  public static final class PoolRelay {
    public final long id;
    public final boolean available;
    public final int port;
    public final int load;
    public final String name;
    public final String host;
    public final String regionCode;
    public final String regionName;
    public final String location;
    public final String icon;

    public PoolRelay(
        long id,
        boolean available,
        int port,
        int load,
        byte[] name,
        byte[] host,
        byte[] regionCode,
        byte[] regionName,
        byte[] location,
        byte[] icon) {
      this.id = id;
      this.available = available;
      this.port = port;
      this.load = load;
      this.name = text(name);
      this.host = text(host);
      this.regionCode = text(regionCode);
      this.regionName = text(regionName);
      this.location = text(location);
      this.icon = text(icon);
    }

    /**
     * Malformed UTF-8 becomes replacement characters, and a null array throws
     * NullPointerException.
     */
    private static String text(byte[] bytes) {
      return new String(bytes, StandardCharsets.UTF_8);
    }
  }

  public static final class BlockedDevice {
    public final long id;
    public final long blockedAtSeconds;
    public final String device;
    public final String name;

    public BlockedDevice(
        long id, long blockedAtSeconds, byte[] device, byte[] name) {
      this.id = id;
      this.blockedAtSeconds = blockedAtSeconds;
      // Both byte arrays are decoded as UTF-8 when the object is built.
      this.device = new String(device, StandardCharsets.UTF_8);
      this.name = new String(name, StandardCharsets.UTF_8);
    }
  }

  public static final class Peer {
    /**
     * These constants name the plain int values carried in state; the PATH_ constants do the same
     * for pathType.
     */
    public static final int AVAILABLE = 0;
    public static final int CLIENT_ONLY = 1;
    public static final int NAT_NEGOTIATING = 2;
    public static final int RELAY_NEGOTIATING = 3;
    public static final int RETRYING = 4;
    public static final int CONNECTED = 5;
    public static final int NEEDS_UPDATE = 6;
    public static final int PATH_NONE = 0;
    public static final int PATH_LAN = 1;
    public static final int PATH_DIRECT_NAT = 2;
    public static final int PATH_PROXY_RELAY = 3;
    public static final int PATH_STATIC_PORT = 4;
    public static final int PATH_LOCAL_DIRECT = 5;

    public final int state;
    public final int pathType;
    public final int retryAttempt;
    public final long activeStreams;
    public final long bytesSent;
    public final long bytesReceived;
    public final String device;
    public final String name;
    public final boolean nameShared;
    public final String endpoint;
    public final int role;
    public final int natType;
    public final boolean gateway;
    public final int protocolVersion;
    public final String virtualIpv4;
    public final String routes;

    public Peer(
        int state,
        int pathType,
        int retryAttempt,
        long activeStreams,
        long bytesSent,
        long bytesReceived,
        byte[] device,
        byte[] name,
        byte[] endpoint,
        int role,
        int natType,
        int gateway,
        int protocolVersion,
        byte[] virtualIpv4,
        byte[] routes,
        int flags) {
      this.state = state;
      this.pathType = pathType;
      this.retryAttempt = retryAttempt;
      this.activeStreams = activeStreams;
      this.bytesSent = bytesSent;
      this.bytesReceived = bytesReceived;
      this.device = new String(device, StandardCharsets.UTF_8);
      this.name = new String(name, StandardCharsets.UTF_8);
      // Only bit 0 of flags is read: flags 3 gives true and flags 2 gives false.
      this.nameShared = (flags & 1) != 0;
      this.endpoint = new String(endpoint, StandardCharsets.UTF_8);
      this.role = role;
      this.natType = natType;
      // Any nonzero int, not only 1, marks a gateway.
      this.gateway = gateway != 0;
      this.protocolVersion = protocolVersion;
      this.virtualIpv4 = new String(virtualIpv4, StandardCharsets.UTF_8);
      this.routes = new String(routes, StandardCharsets.UTF_8);
    }
  }
}
