package underlay;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The candidate underlying networks with their capability flags (1 not metered, 2 validated, 4
 * foreground; see UnderlayMonitor.capabilityFlags) and the one selected. The best candidate has
 * the highest flags; on a tie the selected one stays, else the earliest. When the system reports
 * its best match itself (API 31 and later), an update keeps an existing selection.
 */
public final class UnderlaySelector {
    public final boolean systemBestMatch;
    public final LinkedHashMap<Object, Integer> candidates = new LinkedHashMap<>();
    public Object selected;

    public UnderlaySelector(boolean systemBestMatch) {
        this.systemBestMatch = systemBestMatch;
    }

    /** Records the network's flags; true when the selection changed. */
    public boolean update(int flags, Object network) {
        candidates.put(Objects.requireNonNull(network), flags);
        Object next = systemBestMatch && selected != null ? selected : pickBest();
        if (Objects.equals(next, selected)) return false;
        selected = next;
        return true;
    }

    /** The best candidate, or null when there is none. */
    public Object pickBest() {
        Object best = candidates.containsKey(selected) ? selected : null;
        int bestFlags = best == null ? Integer.MIN_VALUE : candidates.get(best);
        for (Map.Entry<Object, Integer> candidate : candidates.entrySet()) {
            if (candidate.getValue() > bestFlags) {
                best = candidate.getKey();
                bestFlags = candidate.getValue();
            }
        }
        return best;
    }
}
