package com.evvivo.nthbekit;

/**
 * A result paired with its closeable request. Closing releases the request;
 * the instance lock serializes access to the request with close.
 */
public final class RecoveryResult implements AutoCloseable {
    public final NativeVersionClient.Result result;
    public NativeVersionClient.Request request;

    public RecoveryResult(NativeVersionClient.Result result, NativeVersionClient.Request request) {
        this.result = result;
        this.request = request;
    }

    /** Returns the current live request, or throws when this result is released. */
    public final synchronized NativeVersionClient.Request request() {
        if (request == null) {
            throw new IllegalStateException("Recovery result closed");
        }
        return request;
    }

    @Override
    public final synchronized void close() {
        // Closing more than once is a no-op, and request() then throws.
        if (request != null) {
            request.close();
            request = null;
        }
    }
}
