/*
 * Orders two-element string arrays, reading index 1 as the key tested against the set and index 0
 * as the name.
 */
package app.ui;

import java.util.Comparator;
import java.util.Set;

public final class ColumnOrderComparator implements Comparator {
    public final Set selected;

    public ColumnOrderComparator(Set set) {
        this.selected = set;
    }

    // Entries whose key is in the set sort first; otherwise by name, ignoring case.
    @Override
    public int compare(Object other, Object obj2) {
        int result;
        Object[] other2 = (Object[]) other;
        Object[] second = (Object[]) obj2;
        String str2 = (String) other2[1];
        Set set = this.selected;
        boolean add = set.contains(str2);
        // With the set {x}, [b, x] comes before [A, y] and the result is -1. If both keys or
        // neither key is in the set, b against A ignoring case gives a positive result.
        if (add != set.contains((String) second[1])) {
            return add ? -1 : 1;
        }
        result = ((String) other2[0]).compareToIgnoreCase((String) second[0]);
        return result;
    }
}
