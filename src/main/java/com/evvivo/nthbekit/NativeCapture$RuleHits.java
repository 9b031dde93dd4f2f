package com.evvivo.nthbekit;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-rule hit counters of one policy generation.
 */
public final class NativeCapture$RuleHits {
    public final long policyGeneration;
    public final int active;
    private final Map<String, Long> counts;

    private NativeCapture$RuleHits(long policyGeneration, int active, byte[][] stableIds,
                     long[] counts) {
        this.policyGeneration = policyGeneration;
        this.active = active;
        Map<String, Long> snapshot = new HashMap<>();
        // Pairs ids with counts by index up to the shorter array; extra entries on either side are
        // dropped, and a repeated id keeps its last count.
        for (int index = 0; index < stableIds.length && index < counts.length; index++) {
            snapshot.put(new String(stableIds[index], StandardCharsets.UTF_8), counts[index]);
        }
        // The map is fixed at construction, so counts() may return it directly.
        this.counts = Collections.unmodifiableMap(snapshot);
    }

    public Map<String, Long> counts() {
        return counts;
    }

    /** The count for one rule of the generation, 0 when unknown. */
    public long get(String ruleId) {
        Long count = counts.get(ruleId);
        return count == null ? 0 : count;
    }
}
