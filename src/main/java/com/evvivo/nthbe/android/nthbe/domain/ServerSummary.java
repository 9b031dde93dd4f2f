package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Immutable tally of rules: how many are custom, how many enabled, and how many are both; only
 * the custom ones are kept in the customRules list.
 */
public final class ServerSummary {
    public final int customCount;
    public final int enabledCount;
    public final int customEnabledCount;
    public final boolean active;
    public final int rulesFinalAction;
    public final List customRules;
    /** Every rule, in order: the rules page lists them all. */
    public final List rules;
    public final Region region;

    public ServerSummary(boolean active, List rules, Region region, int rulesFinalAction) {
        this.rulesFinalAction = rulesFinalAction;
        this.region = region;
        this.active = active;
        ArrayList selectedList = new ArrayList(rules.size());
        ArrayList customRules = new ArrayList();
        int customCount = 0;
        int customEnabledCount = 0;
        int selectedCount2 = 0;
        Iterator iterator = rules.iterator();
        while (iterator.hasNext()) {
            RuleLine node = (RuleLine) iterator.next();
            selectedList.add(node);
            // Every node counts toward enabledCount when enabled, whether or not it is also
            // custom.
            if (node.enabled) {
                selectedCount2++;
            }
            if (node.custom) {
                customRules.add(node);
                customCount++;
                // Counted only inside the custom branch, so customEnabledCount never exceeds
                // customCount or enabledCount.
                if (node.enabled) {
                    customEnabledCount++;
                }
            }
        }
        this.rules = Collections.unmodifiableList(selectedList);
        this.customRules = Collections.unmodifiableList(customRules);
        this.enabledCount = selectedCount2;
        this.customEnabledCount = customEnabledCount;
        this.customCount = customCount;
    }

    /**
     * Fresh placeholder with no rules, inactive, default region and final action 1; all counts are
     * zero.
     */
    public static ServerSummary empty() {
        return new ServerSummary(false, Collections.emptyList(), Region.DEFAULT, 1);
    }
}
