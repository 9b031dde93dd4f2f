package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Objects;

/**
 * Geo-IP routing settings: whether they are enabled, the countries, and the action.
 *
 * <p>{@link #DEFAULT} is the state assumed before the settings are known.
 */
public final class NthbeGeoIPState {

    /**
     * Geo-IP routing starts disabled, with countries "CN" and action 1.
     */
    public static final NthbeGeoIPState DEFAULT = new NthbeGeoIPState(false, "CN", 1);

    public final boolean enabled;
    public final String countries;
    public final int action;

    public NthbeGeoIPState(boolean enabled, String countries, int action) {
        this.enabled = enabled;
        this.countries = countries;
        this.action = action;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NthbeGeoIPState)) return false;
        NthbeGeoIPState state = (NthbeGeoIPState) other;
        // countries must be non-null, because equals calls equals on it.
        return enabled == state.enabled
                && action == state.action
                && countries.equals(state.countries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, countries, action);
    }
}
