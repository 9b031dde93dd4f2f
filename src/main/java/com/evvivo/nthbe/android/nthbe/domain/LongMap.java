/*
 * Holds an immutable name-to-long table, copying the caller's map so later changes to it don't
 * show here, and reads absent names as 0.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable map of names to values. Missing names read as 0.
 */
public final class LongMap {
    public static final LongMap EMPTY = new LongMap(Collections.emptyMap());

    @NonNull
    public final Map<String, Long> values;

    public LongMap(@Nullable Map<String, Long> values) {
        // Null and empty input both become the shared empty map, so both compare equal to EMPTY.
        this.values = values == null || values.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(values));
    }

    /**
     * The value for a name, 0 if it is missing.
     */
    public long getValue(@Nullable final String family) {
        // A null name, an absent name and a name mapped to null all read as 0.
        final Long v = family == null ? null : values.get(family);
        return v == null ? 0L : v;
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        return other instanceof LongMap && values.equals(((LongMap) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
