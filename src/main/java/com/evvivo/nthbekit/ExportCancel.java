package com.evvivo.nthbekit;

/**
 * Owns one native export cancellation flag and frees it only once it is closed
 * and every acquired handle has been released.
 */
public final class ExportCancel implements AutoCloseable {

    public long handle;
    public int refCount;
    public boolean closed;
    public boolean released;

    public ExportCancel() {
        this.handle = NativeTun.createExportCancel();
        if (this.handle == 0) throw new OutOfMemoryError("Export cancel flag");
    }

    /**
     * A closed flag cannot be handed out again, so no caller gets a handle that is about to be
     * freed.
     */
    public synchronized long acquire() {
        if (closed) throw new IllegalStateException("ExportCancel is closed");
        refCount += 1;
        return handle;
    }

    public synchronized void release() {
        refCount -= 1;
        // The last release after close frees the flag; before close the count may reach zero and
        // the flag stays alive.
        if (refCount == 0 && closed && handle != 0) {
            NativeTun.releaseExportCancel(handle);
            handle = 0;
        }
    }

    @Override
    public synchronized void close() {
        // Freeing waits for outstanding acquires, so close only marks the flag when handles are
        // still held.
        closed = true;
        if (refCount == 0 && handle != 0) {
            NativeTun.releaseExportCancel(handle);
            handle = 0;
        }
    }
}
