/*
 * Immutable profile record; only note is null-checked, and the other references are stored as
 * given.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public final class TunnelProfile {
    public final String name;
    public final long size;
    public final String hash;
    public final boolean enabled;
    public final NthbeServer kind;
    public final String note;
    public final long expiry;

    public TunnelProfile(String name, long size, String hash, boolean enabled, NthbeServer kind, String note, long expiry) {
        this.name = name;
        this.size = size;
        this.hash = hash;
        this.enabled = enabled;
        this.kind = kind;
        // A null note becomes "", so callers can use it without a null check.
        this.note = note == null ? "" : note;
        this.expiry = expiry;
    }
}
