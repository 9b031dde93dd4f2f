/*
 * Holds the rule list with its custom subset and counts, all worked out in one pass in the
 * constructor, along with a GeoIP state, a final action code and an availability flag. The filter
 * methods search either list by query and return the stored list itself when the query is blank.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NthbeRuleSnapshot {
	private final boolean available;
	private final int rulesFinalAction;
	private final NthbeGeoIPState geoIP;
	private final List<NthbeRule> rules;
	private final List<NthbeRule> customRules;
	private final int enabledCount;
	private final int customEnabledCount;
	private final int customCount;

	public NthbeRuleSnapshot(final boolean available, final List<NthbeRule> rules) {
		this(available, rules, NthbeGeoIPState.DEFAULT);
	}

	public NthbeRuleSnapshot(final boolean available, final List<NthbeRule> rules,
			final NthbeGeoIPState geoIP) {
		// Defaults the final action to 1.
		this(available, rules, geoIP, 1);
	}

	public NthbeRuleSnapshot(final boolean available, final List<NthbeRule> rules,
			final NthbeGeoIPState geoIP, final int rulesFinalAction) {
		this.rulesFinalAction = rulesFinalAction;
		this.geoIP = geoIP;
		this.available = available;
		// A null rules list throws here. For three rules where one plain and one custom are
		// enabled and a second custom is disabled, enabledCount is 2, customCount 2 and
		// customEnabledCount 1.
		final List<NthbeRule> allRules = new ArrayList<>(rules.size());
		final List<NthbeRule> custom = new ArrayList<>();
		int enabled = 0;
		int enabledCustom = 0;
		int customTotal = 0;
		for (final NthbeRule rule : rules) {
			allRules.add(rule);
			if (rule.isEnabled())
				++enabled;
			if (rule.isCustom()) {
				custom.add(rule);
				++customTotal;
				if (rule.isEnabled())
					++enabledCustom;
			}
		}
		this.rules = Collections.unmodifiableList(allRules);
		this.customRules = Collections.unmodifiableList(custom);
		enabledCount = enabled;
		customEnabledCount = enabledCustom;
		customCount = customTotal;
	}

	/**
	 * Not available, with no rules, the default GeoIP state and final action 1.
	 */
	public static NthbeRuleSnapshot unavailable() {
		return new NthbeRuleSnapshot(false, Collections.emptyList());
	}

	public List<NthbeRule> filtered(final String query) {
		// A blank query returns the stored read-only list, while a real query returns a new
		// modifiable list; matches trims and lower-cases the query itself.
		if (query == null || query.trim().isEmpty())
			return rules;
		final List<NthbeRule> result = new ArrayList<>();
		for (final NthbeRule rule : rules)
			if (rule.matches(query))
				result.add(rule);
		return result;
	}

	public List<NthbeRule> filteredCustom(final String query) {
		if (query == null || query.trim().isEmpty())
			return customRules;
		final List<NthbeRule> result = new ArrayList<>();
		for (final NthbeRule rule : customRules)
			if (rule.matches(query))
				result.add(rule);
		return result;
	}

	public int getCustomCount() { return customCount; }
	public int getCustomEnabledCount() { return customEnabledCount; }
	public int getEnabledCount() { return enabledCount; }
	public NthbeGeoIPState getGeoIP() { return geoIP; }
	public List<NthbeRule> getRules() { return rules; }
	public int getRulesFinalAction() { return rulesFinalAction; }
	public boolean isAvailable() { return available; }
}
