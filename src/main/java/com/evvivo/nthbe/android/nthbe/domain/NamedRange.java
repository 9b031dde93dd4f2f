package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A name with its connection and byte counts. Both are clamped to non-negative values.
 */
public final class NamedRange {
    @NonNull
    public final String name;
    public final long connections;
    public final long bytes;

    public NamedRange(final long connections, final long bytes, @Nullable final String name) {
        this.name = name == null ? "" : name;
        // The two counts are clamped separately, so (5, -3) gives 5 connections and 0 bytes.
        this.connections = Math.max(0, connections);
        this.bytes = Math.max(0, bytes);
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (!(other instanceof NamedRange)) return false;
        final NamedRange o = (NamedRange) other;
        return connections == o.connections && bytes == o.bytes && name.equals(o.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, connections, bytes);
    }
}
