/*
 * Reference-counts a native cancel flag. acquire counts a user and returns the handle until close
 * is called. Whichever of release or close leaves the count at zero after closing frees the flag
 * and zeroes the handle, so it is freed once.
 */
package com.evvivo.nthbekit;

/** Native cancel flag, freed once closed and no longer acquired. */
public final class ExportCancelToken implements AutoCloseable {
    public long handle;
    public int openCount;
    public boolean closed;

    public ExportCancelToken() {
        handle = NativeTun.newCancelFlag();
        if (handle == 0) throw new OutOfMemoryError("Export cancel flag");
    }

    public synchronized long acquire() {
        if (closed) throw new IllegalStateException("ExportCancel is closed");
        ++openCount;
        return handle;
    }

    public synchronized void release() {
        if (--openCount == 0 && closed && handle != 0) {
            NativeTun.freeCancelFlag(handle);
            handle = 0;
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (openCount == 0 && handle != 0) {
            NativeTun.freeCancelFlag(handle);
            handle = 0;
        }
    }
}
