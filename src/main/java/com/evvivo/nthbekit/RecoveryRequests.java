package com.evvivo.nthbekit;

/**
 * What NativeServiceRecovery.execute runs: a Task names the factory of the version request and its
 * header names and values ({names, values}).
 */
public final class RecoveryRequests {
    private RecoveryRequests() {
    }

    /** Prepares one version-client request over the recovery transport. */
    public interface RequestFactory {
        NativeVersionClient.Request create(NativeVersionClient.Transport transport, String[] headerNames,
                                           String[] headerValues);
    }

    public static final class Task implements StatusListener {
        public final Object factory;
        public final Object headers;

        public Task(RequestFactory factory, String[][] headers) {
            this.factory = factory;
            this.headers = headers;
        }
    }
}
