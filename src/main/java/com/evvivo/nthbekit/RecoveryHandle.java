/*
 * Ties a recovery result to its request. close closes and drops the request once, after which
 * requireRequest throws IllegalStateException while result stays readable.
 */
package com.evvivo.nthbekit;

public final class RecoveryHandle implements AutoCloseable {
    public final NativeVersionClient.Result result; public NativeVersionClient.Request request;
    public RecoveryHandle(NativeVersionClient.Result result, NativeVersionClient.Request request) {
        this.result = result; this.request = request;
    }
    public synchronized NativeVersionClient.Request requireRequest() {
        if (request == null) throw new IllegalStateException("Recovery result closed");
        return request;
    }
    @Override public synchronized void close() {
        if (request != null) { request.close(); request = null; }
    }
}
