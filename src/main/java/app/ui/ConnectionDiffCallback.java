/*
 * Compares an old and a new list of session snapshots for list diffing. Rows count as the same
 * item when their ids match. They count as unchanged only when sameContent holds and each
 * snapshot's stateAt, taken at its own list's capture time, gives the same state. Because both
 * times are stored, a session with identical data can still be reported as changed when its
 * derived state differs between the two moments.
 */
package app.ui;

import com.evvivo.nthbe.android.nthbe.domain.SessionSnapshot;

import java.util.List;

/**
 * Compara dos listas de snapshots de sesiones, cada una con su instante de captura.
 */
public final class ConnectionDiffCallback {
    public final List oldItems;
    public final List newItems;
    public final long oldTime;
    public final long newTime;
    public ConnectionDiffCallback(List oldItems, List newItems, long oldTime, long newTime) {
        this.oldItems = oldItems;
        this.newItems = newItems;
        this.oldTime = oldTime;
        this.newTime = newTime;
    }

    public boolean areItemsSame(int oldPosition, int newPosition) {
        return ((SessionSnapshot) oldItems.get(oldPosition)).id
                == ((SessionSnapshot) newItems.get(newPosition)).id;
    }

    public boolean areContentsSame(int oldPosition, int newPosition) {
        SessionSnapshot old = (SessionSnapshot) oldItems.get(oldPosition);
        SessionSnapshot current = (SessionSnapshot) newItems.get(newPosition);
        return old.sameContent(current)
                && old.stateAt(oldTime) == current.stateAt(newTime);
    }
}
