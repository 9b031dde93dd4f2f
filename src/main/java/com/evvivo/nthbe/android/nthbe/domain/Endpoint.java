package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Objects;

/**
 * Value type; host and label are never null, so equals can call them directly.
 */
public final class Endpoint {
    public final long id;
    public final long expiry;
    public final String host;
    public final String label;

    public Endpoint(long id, String host, String label, long expiry) {
        this.id = id;
        this.host = host == null ? "" : host;
        this.label = label == null ? "" : label;
        this.expiry = expiry;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Endpoint)) {
            return false;
        }
        Endpoint endpoint = (Endpoint) other;
        return this.id == endpoint.id
                && this.expiry == endpoint.expiry
                && this.host.equals(endpoint.host)
                && this.label.equals(endpoint.label);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.id, this.host, this.label, this.expiry);
    }
}
