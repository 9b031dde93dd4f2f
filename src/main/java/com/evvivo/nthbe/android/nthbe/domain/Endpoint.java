/*
 * Immutable value holding a numeric id, device and name text, and a block time in seconds.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Objects;

/**
 * Value type; device and name are never null, so equals can call them directly.
 */
public final class Endpoint {
    public final long id;
    public final long blockedAtSeconds;
    public final String device;
    public final String name;

    public Endpoint(long id, String device, String name, long blockedAtSeconds) {
        this.id = id;
        // Null becomes empty, so an entry built with null equals one built with "".
        this.device = device == null ? "" : device;
        this.name = name == null ? "" : name;
        this.blockedAtSeconds = blockedAtSeconds;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Endpoint)) {
            return false;
        }
        Endpoint endpoint = (Endpoint) other;
        return this.id == endpoint.id
                && this.blockedAtSeconds == endpoint.blockedAtSeconds
                && this.device.equals(endpoint.device)
                && this.name.equals(endpoint.name);
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, so equal entries hash equal.
        return Objects.hash(this.id, this.device, this.name, this.blockedAtSeconds);
    }
}
