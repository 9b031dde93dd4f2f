/*
 * Sorts rows given as arrays, where index 1 is the key looked up in the selected set and index 0
 * is the label compared without regard to case.
 */
package app.ui;

import java.util.Comparator;
import java.util.Set;

/**
 * Comparator that sorts selected apps first, then alphabetically.
 */
public final class RowComparator implements Comparator<Object[]> {
    public final Set selectedSet;

    public RowComparator(Set selectedSet) {
        this.selectedSet = selectedSet;
    }

    @Override
    public int compare(Object[] a, Object[] b) {
        boolean aSel = selectedSet.contains((String) a[1]);
        boolean bSel = selectedSet.contains((String) b[1]);
        // For example, a selected and b unselected returns -1, so a comes first whatever their
        // labels.
        if (aSel != bSel) return aSel ? -1 : 1;
        return ((String) a[0]).compareToIgnoreCase((String) b[0]);
    }
}
