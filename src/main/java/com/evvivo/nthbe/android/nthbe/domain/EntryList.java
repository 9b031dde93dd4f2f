package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An immutable list of plan entries with a version and a revision.
 */
public final class EntryList {
    /** An empty list with zero version and revision */
    public static final EntryList EMPTY = new EntryList(Collections.emptyList(), 0, 0);

    @NonNull
    public final List<PlanEntry> entries;
    public final long version;
    public final long revision;

    public EntryList(@NonNull List<PlanEntry> entries, final long version, final long revision) {
        // The caller's list is copied before wrapping, so later changes to it do not reach this
        // list.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.version = version;
        this.revision = revision;
    }

    /**
     * Gets the entry with the id, if it is in the list. The id 0 never matches.
     */
    @Nullable
    public PlanEntry findById(final long id) {
        // Entries with id 0 are never found even if present, so 0 can serve as "no id".
        if (id == 0L) return null;
        for (final PlanEntry entry : this.entries) if (entry.id == id) return entry;
        return null;
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (!(other instanceof EntryList)) return false;
        final EntryList o = (EntryList) other;
        // Version and revision take part in equality, so the same entries under a new revision
        // compare unequal.
        return this.version == o.version && this.revision == o.revision
                && this.entries.equals(o.entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, version, revision);
    }
}
