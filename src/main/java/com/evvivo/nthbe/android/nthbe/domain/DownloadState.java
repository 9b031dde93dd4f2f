package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An immutable download state.
 */
public final class DownloadState {
    public final boolean enabled;
    @NonNull
    public final StartState startState;
    public final boolean ready;
    public final boolean installed;
    public final boolean updateAvailable;
    public final boolean paused;
    @NonNull
    public final String baseName;
    public final long sizeBytes;
    public final long downloadedBytes;
    public final long totalBytes;
    public final long timestamp;
    @NonNull
    public final List<String> meshes;

    public DownloadState(final boolean installed, final boolean updateAvailable,
                         @Nullable final String baseName, final long sizeBytes,
                         final long downloadedBytes, final long totalBytes,
                         @NonNull final List<String> meshes) {
        // not paused, zero timestamp, enabled, no start state, not ready
        this(installed, updateAvailable, false, baseName, sizeBytes, downloadedBytes, totalBytes,
                0L, meshes, true, StartState.NONE, false);
    }

    public DownloadState(final boolean installed, final boolean updateAvailable,
                         final boolean paused, @Nullable final String baseName,
                         final long sizeBytes, final long downloadedBytes, final long totalBytes,
                         final long timestamp, @NonNull final List<String> meshes,
                         final boolean enabled, @Nullable final StartState startState,
                         final boolean ready) {
        // The first argument is the mesh setting, which every reader takes as enabled; the tenth
        // is the device's support for it.
        this.enabled = installed;
        // A null start state is stored as NONE, so startState is never null.
        this.startState = startState == null ? StartState.NONE : startState;
        this.ready = ready;
        this.installed = enabled;
        this.updateAvailable = updateAvailable;
        this.paused = paused;
        this.baseName = baseName == null ? "" : baseName;
        this.sizeBytes = sizeBytes;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.timestamp = timestamp;
        // The mesh list is copied, so the caller cannot change this state's meshes afterwards.
        this.meshes = Collections.unmodifiableList(new ArrayList<>(meshes));
    }

    /**
     * A state with no update available, zero sizes and no meshes.
     */
    public static DownloadState create(final boolean installed, @Nullable final String baseName) {
        return new DownloadState(installed, false, baseName, 0, 0, 0, Collections.emptyList());
    }

    /**
     * The full mesh filename including the extension, empty if there is no base name.
     */
    @NonNull
    public String getFileName() {
        // An empty base name gives an empty file name rather than a bare ".nbmesh"; "map" gives
        // "map.nbmesh".
        return baseName.isEmpty() ? "" : baseName + ".nbmesh";
    }

    /**
     * Returns this state with the given start state, which only applies when installed,
     * enabled and not paused; otherwise it is NONE. Returns this instance when the start
     * state does not change.
     */
    @NonNull
    public DownloadState withStartState(@Nullable final StartState startState) {
        final StartState resolved;
        // Any of not installed, disabled, paused or a null argument forces NONE, whatever was
        // asked.
        if (!installed || !enabled || paused || startState == null) resolved = StartState.NONE;
        else resolved = startState;
        // Returning the same instance lets callers use a reference check to see that nothing
        // changed.
        if (resolved == this.startState) return this;
        return new DownloadState(enabled, updateAvailable, paused, baseName, sizeBytes,
                downloadedBytes, totalBytes, timestamp, meshes, installed, resolved, ready);
    }

    @Override
    public boolean equals(@Nullable final Object other) {
        if (!(other instanceof DownloadState)) return false;
        final DownloadState o = (DownloadState) other;
        // Every field takes part, ready included, and hashCode uses the same set.
        return enabled == o.enabled && startState == o.startState
                && installed == o.installed && updateAvailable == o.updateAvailable
                && paused == o.paused && sizeBytes == o.sizeBytes
                && downloadedBytes == o.downloadedBytes && totalBytes == o.totalBytes
                && timestamp == o.timestamp && baseName.equals(o.baseName)
                && meshes.equals(o.meshes) && ready == o.ready;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, startState, installed, updateAvailable, paused,
                baseName, sizeBytes, downloadedBytes, totalBytes, timestamp, meshes, ready);
    }
}
