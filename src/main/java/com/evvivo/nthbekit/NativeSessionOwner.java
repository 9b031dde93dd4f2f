package com.evvivo.nthbekit;

/** Owns one native session handle. */
public final class NativeSessionOwner implements AutoCloseable {
	public static final int IDLE = 0;
	public static final int PREPARING = 1;
	public static final int READY = 2;
	public static final int RUNNING = 3;
	public static final int STOPPING = 4;
	public static final int FINISHED = 5;
	public static final int CLOSED = 6;
	private volatile long handle;

	/** Creates the native session owner. */
	public NativeSessionOwner() {
		handle = nativeCreate();
		if (handle == 0L)
			throw new IllegalStateException(
				"Cannot create native session owner"
			);
	}

	/** Begins a native request and returns its positive id. */
	public long begin(
		long request
	) {
		// Zero or negative results are rejected and appear in the exception message.
		long epoch =
				nativeBegin(
						nativeHandle(),
						request
				);
		if (epoch <= 0L)
			throw new IllegalStateException(
				"Native node request rejected: " + epoch
			);
		return epoch;
	}

	/** Cancels a request and returns the native status. */
	public int cancel(
		long epoch
	) {
		return nativeCancel(
				nativeHandle(),
				epoch
		);
	}

	/** Completes a request with its result bytes. */
	public int complete(
		long epoch_seconds,
		long expires_at,
		byte[] bytes
	) {
		return nativeComplete(
				nativeHandle(),
				epoch_seconds,
				expires_at,
				bytes
		);
	}

	/** Requests a native stop under the owner lock; teardown is left to close(). */
	public synchronized void requestStop() {
		long handle = this.handle;
		// A handle of 0 means closed; the stop is then skipped instead of throwing.
		if (handle != 0L) nativeStop(
			handle
		);
	}

	/** Resets the native state of one account. */
	public void resetAccount(
		long inputSize
	) {
		int status =
				nativeReset(
						nativeHandle(),
						inputSize
				);
		if (status != 0)
			throw new IllegalArgumentException(
				"Native account reset rejected: "
					+ status
			);
	}

	/** Returns the native counters. */
	public long[] snapshot() {
		return nativeSnapshot(
				nativeHandle()
		);
	}

	/** Releases the native owner once. */
	@Override public void close() {
		long handle;
		synchronized (this) {
			// The handle is swapped under the lock so only one caller sees it non-zero; the native
			// close runs outside the lock.
			handle = this.handle;
			this.handle = 0L;
		}
		// A second close() sees 0 and does nothing.
		if (handle != 0L)
			nativeClose(
				handle
		);
	}

	/** Returns the open native handle. */
	public long nativeHandle() {
		long handle = this.handle;
		// Fails after close() rather than passing 0 to native code.
		if (handle == 0L)
			throw new IllegalStateException(
				"NativeSessionOwner is closed"
			);
		return handle;
	}

	private static native long nativeCreate();

	private static native long nativeBegin(
		long handle,
		long request
	);

	private static native int nativeCancel(
		long handle,
		long id
	);

	private static native int nativeComplete(
		long handle,
		long id,
		long vpn_address,
		byte[] seed
	);

	private static native int nativeReset(
		long handle,
		long id
	);

	private static native void nativeStop(
		long handle
	);

	private static native void nativeClose(
		long handle
	);

	private static native long[] nativeSnapshot(
		long handle
	);

	static {
		System.loadLibrary("nthbekit_jni");
	}
}
