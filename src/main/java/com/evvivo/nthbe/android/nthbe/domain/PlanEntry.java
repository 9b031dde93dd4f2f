package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * A single plan entry. The text fields are trimmed and never null.
 */
public final class PlanEntry {
    /**
     * Two entries are equal only when every field matches, id included, so the hash covers the
     * same seven fields.
     */
    public final long id;
    public final boolean enabled;
    /** never negative */
    public final int priority;

    @NonNull
    public final String label;
    @NonNull
    public final String subtitle;
    @NonNull
    public final String detail;
    @NonNull
    public final String note;

    /**
     * Null text becomes the empty string, so readers never need a null check.
     */
    public PlanEntry(final long id, final boolean enabled, final int priority,
                     @Nullable final String label, @Nullable final String subtitle,
                     @Nullable final String detail, @Nullable final String note) {
        this.id = id;
        this.enabled = enabled;
        // negative priorities are clamped to zero
        this.priority = Math.max(0, priority);
        // Trimming happens here, so equality ignores surrounding whitespace: " a " and "a" give
        // equal entries.
        this.label = label == null ? "" : label.trim();
        this.subtitle = subtitle == null ? "" : subtitle.trim();
        this.detail = detail == null ? "" : detail.trim();
        this.note = note == null ? "" : note.trim();
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (!(other instanceof PlanEntry)) return false;
        final PlanEntry oe = (PlanEntry) other;
        return id == oe.id && enabled == oe.enabled && priority == oe.priority
                && label.equals(oe.label) && subtitle.equals(oe.subtitle)
                && detail.equals(oe.detail) && note.equals(oe.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, enabled, priority, label, subtitle, detail, note);
    }
}
