/*
 * Immutable setting made of an on/off flag, a country list held as one string, and an integer
 * action code.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Objects;

/**
 * Value type; equality covers all three fields. The country list must not be null.
 */
public final class Region {
    /**
     * Disabled, with list "CN" and action 1; ServerSummary.empty uses this value.
     */
    public static final Region DEFAULT = new Region(false, "CN", 1);

    public final boolean enabled;
    public final String countries;
    public final int action;

    public Region(boolean enabled, String countries, int action) {
        this.enabled = enabled;
        // Stored as given, so a null here makes equals and hashCode behave differently.
        this.countries = countries;
        this.action = action;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Region)) {
            return false;
        }
        Region region = (Region) other;
        return this.enabled == region.enabled
                && this.action == region.action
                && this.countries.equals(region.countries);
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hash(this.enabled, this.countries, this.action);
    }
}
