/*
 * Holds one plan entry as an immutable value. The constructor normalizes its input once, clamping
 * load to zero and turning null text into empty trimmed text, so equals and hashCode can compare
 * fields directly without null checks.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A single plan entry. The text fields are trimmed and never null.
 */
public final class PlanEntry {
    public final long id;
    public final boolean available;
    /** never negative */
    public final int load;

    @NonNull
    public final String name;
    @NonNull
    public final String regionCode;
    @NonNull
    public final String regionName;
    @NonNull
    public final String location;

    public PlanEntry(final long id, final boolean available, final int load,
                     @Nullable final String name, @Nullable final String regionCode,
                     @Nullable final String regionName, @Nullable final String location) {
        this.id = id;
        this.available = available;
        // a negative load is clamped to zero
        this.load = Math.max(0, load);
        // For example, " Paris " becomes "Paris" and null becomes "", so a null name and a blank
        // name compare equal.
        this.name = name == null ? "" : name.trim();
        this.regionCode = regionCode == null ? "" : regionCode.trim();
        this.regionName = regionName == null ? "" : regionName.trim();
        this.location = location == null ? "" : location.trim();
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (!(other instanceof PlanEntry)) return false;
        final PlanEntry oe = (PlanEntry) other;
        // Compares every field, including id, so two entries that differ only in load are unequal.
        return id == oe.id && available == oe.available && load == oe.load
                && name.equals(oe.name) && regionCode.equals(oe.regionCode)
                && regionName.equals(oe.regionName) && location.equals(oe.location);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal entries get equal hashes.
        return Objects.hash(id, available, load, name, regionCode, regionName, location);
    }
}
