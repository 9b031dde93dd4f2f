package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Immutable tally of nodes: how many are marked optional, how many required, and how many are
 * both; only the optional ones are kept in the selected list.
 */
public final class ServerSummary {
    public final int selectedCount;
    public final int enabledCount;
    public final int selectedEnabledCount;
    public final boolean active;
    public final int generation;
    public final List selected;
    /** Every node, in order: the rules page lists them all. */
    public final List nodes;
    public final Region region;

    public ServerSummary(boolean active, List nodes, Region region, int generation) {
        this.generation = generation;
        this.region = region;
        this.active = active;
        ArrayList selectedList = new ArrayList(nodes.size());
        ArrayList selected = new ArrayList();
        int selectedCount = 0;
        int selectedEnabledCount = 0;
        int selectedCount2 = 0;
        Iterator iterator = nodes.iterator();
        while (iterator.hasNext()) {
            RuleLine node = (RuleLine) iterator.next();
            selectedList.add(node);
            // Every node counts toward enabledCount when required, whether or not it is also
            // optional.
            if (node.enabled) {
                selectedCount2++;
            }
            if (node.custom) {
                selected.add(node);
                selectedCount++;
                // Counted only inside the optional branch, so selectedEnabledCount never exceeds
                // selectedCount or enabledCount.
                if (node.enabled) {
                    selectedEnabledCount++;
                }
            }
        }
        this.nodes = Collections.unmodifiableList(selectedList);
        this.selected = Collections.unmodifiableList(selected);
        this.enabledCount = selectedCount2;
        this.selectedEnabledCount = selectedEnabledCount;
        this.selectedCount = selectedCount;
    }

    /**
     * Fresh placeholder with no nodes, inactive, default region and generation 1; all counts are
     * zero.
     */
    public static ServerSummary empty() {
        return new ServerSummary(false, Collections.emptyList(), Region.DEFAULT, 1);
    }
}
