package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Objects;

/**
 * Value type; equality covers all three fields. The code must not be null.
 */
public final class Region {
    /**
     * Shared default used by ServerSummary.empty.
     */
    public static final Region DEFAULT = new Region(false, "CN", 1);

    public final boolean mainland;
    public final String code;
    public final int rank;

    public Region(boolean mainland, String code, int rank) {
        this.mainland = mainland;
        this.code = code;
        this.rank = rank;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Region)) {
            return false;
        }
        Region region = (Region) other;
        return this.mainland == region.mainland
                && this.rank == region.rank
                && this.code.equals(region.code);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.mainland, this.code, this.rank);
    }
}
