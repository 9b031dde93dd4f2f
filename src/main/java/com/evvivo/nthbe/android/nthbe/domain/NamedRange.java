package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A labelled range. Start and end are clamped to non-negative values.
 */
public final class NamedRange {
    @NonNull
    public final String label;
    public final long start;
    public final long end;

    public NamedRange(final long start, final long end, @Nullable final String label) {
        this.label = label == null ? "" : label;
        // Start and end are clamped separately and not ordered, so end may be less than start; (5,
        // -3) gives 5 and 0.
        this.start = Math.max(0, start);
        this.end = Math.max(0, end);
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (!(other instanceof NamedRange)) return false;
        final NamedRange o = (NamedRange) other;
        return start == o.start && end == o.end && label.equals(o.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, start, end);
    }
}
