/*
 * Moves a mesh session's conduit and a VPN descriptor into a native UDP transport, then exposes
 * connect, send, receive and stats on its handle. Normal calls hold the object monitor, while
 * cancel uses a separate lock, so it can run while another thread is inside one of those calls.
 * close cancels first, then takes both locks in a fixed order and frees the handle once.
 */
package com.evvivo.nthbekit;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class NativeMeshUdpTransport implements AutoCloseable {
  private final Object cancelLock = new Object();
  /**
   * Zero means closed; cancel reads it under cancelLock, and close clears it while holding both
   * locks.
   */
  private long handle;

  public NativeMeshUdpTransport(NativeMeshSession session, int vpnFd, byte[] tunnelKey, int mss) {
    final boolean initiator;
    final long conduit;
    try {
      if (session == null) throw new IllegalArgumentException("Mesh session is required");
      initiator = session.isInitiator();
      conduit = session.transferToUdpTransport();
    } catch (RuntimeException | Error e) {
      // The descriptor was never handed to native code, so release it here.
      if (vpnFd >= 0) {
        try {
          ParcelFileDescriptor.adoptFd(vpnFd).close();
        } catch (IOException closeError) {
          e.addSuppressed(closeError);
        }
      }
      throw e;
    }
    final long created;
    synchronized (cancelLock) {
      created = handle = nativeCreate(conduit, vpnFd, initiator, tunnelKey, mss);
    }
    // A zero handle means the configuration was refused, and throwing here keeps callers from ever
    // getting the object.
    if (created == 0L) {
      throw new IllegalArgumentException("Mesh UDP transport configuration rejected");
    }
  }

  public void cancel() {
    synchronized (cancelLock) {
      final long current = handle;
      if (current != 0L) nativeCancel(current);
    }
  }

  public synchronized void connect() {
    requireOpen();
    nativeConnect(handle);
  }

  @Override
  public void close() {
    // Cancelling before taking the monitor lets a thread inside receive or connect, which holds
    // that monitor, return; otherwise close could wait on it indefinitely.
    cancel();
    synchronized (this) {
      // The lock order is this, then cancelLock; cancel takes only cancelLock, so the two paths
      // cannot deadlock.
      synchronized (cancelLock) {
        if (handle != 0L) {
          nativeClose(handle);
          handle = 0L;
        }
      }
    }
  }

  public synchronized byte[] receive() {
    requireOpen();
    return nativeReceive(handle);
  }

  public synchronized void send(byte[] encodedTunnel) {
    requireOpen();
    nativeSend(handle, encodedTunnel);
  }

  public synchronized NativeMeshUdpChannel.Stats stats() {
    requireOpen();
    return new NativeMeshUdpChannel.Stats(nativeStats(handle));
  }

  /**
   * Callers hold the monitor, so the handle cannot be cleared between this check and their native
   * call.
   */
  private void requireOpen() {
    if (handle == 0L) throw new IllegalStateException("Mesh UDP transport is closed");
  }

  private static native long nativeCreate(
      long conduit, int vpnFd, boolean initiator, byte[] tunnelKey, int mss);

  private static native void nativeConnect(long handle);

  private static native byte[] nativeReceive(long handle);

  private static native void nativeSend(long handle, byte[] encodedTunnel);

  private static native long[] nativeStats(long handle);

  private static native void nativeCancel(long handle);

  private static native void nativeClose(long handle);

  static {
    // Loads the JNI library when the class initializes, before any native method can run.
    System.loadLibrary("nthbekit_jni");
  }
}
