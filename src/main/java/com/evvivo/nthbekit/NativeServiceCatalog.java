package com.evvivo.nthbekit;

/**
 * Values of the service catalogue that the version client holds: one endpoint by id, and the
 * catalogue's state. Both are built by native through their constructors.
 */
public final class NativeServiceCatalog {
    private NativeServiceCatalog() {
    }

    /** One endpoint of the catalogue, valid until expiresAt (Unix seconds). */
    public static final class Endpoint {
        public final String id;
        public final String address;
        public final long expiresAt;

        public Endpoint(String id, String address, long expiresAt) {
            this.id = id;
            this.address = address;
            this.expiresAt = expiresAt;
        }
    }

    /** ready: the catalogue is loaded and requests may be sent. */
    public static final class Info {
        public final boolean ready;

        public Info(boolean ready) {
            this.ready = ready;
        }
    }
}
