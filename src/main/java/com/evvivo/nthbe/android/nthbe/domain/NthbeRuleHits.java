/*
 * Stores counts in a private read-only map and answers lookups with zero when a count is absent;
 * equality compares the maps.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/* Immutable per-rule hit counts, keyed by rule text. */
public final class NthbeRuleHits {
	public static final NthbeRuleHits EMPTY = new NthbeRuleHits(Collections.emptyMap());

	private final Map<String, Long> counts;

	public NthbeRuleHits(final Map<String, Long> counts) {
		// A null or empty map becomes the shared empty map; anything else is copied, so caller
		// changes do not reach it.
		this.counts = counts == null || counts.isEmpty() ? Collections.emptyMap()
				: Collections.unmodifiableMap(new HashMap<>(counts));
	}

	@Override public boolean equals(final Object other) {
		return other instanceof NthbeRuleHits && counts.equals(((NthbeRuleHits) other).counts);
	}

	/* Zero for a null or unknown key. */
	public long get(final String definition) {
		final Long count = definition == null ? null : counts.get(definition);
		// A key mapped to a null count also reads as 0.
		return count == null ? 0L : count;
	}

	@Override public int hashCode() { return counts.hashCode(); }

	public int size() { return counts.size(); }
}
