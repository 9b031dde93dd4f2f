/*
 * Holds the signed-in account state: email, remaining days, plan text, whether the account is
 * active, and the selected server. It also carries an optional display name and an expiry time in
 * epoch seconds. The shorter constructor leaves the display name empty and the expiry at 0. Only
 * the display name is normalized from null, so the other references may still be null.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public final class NthbeSession {
    private final String email;
    private final long daysRemaining;
    private final String planDescription;
    private final boolean active;
    private final NthbeServer selectedServer;
    private final String displayName;
    private final long expiryEpochSeconds;

    public NthbeSession(String email, long daysRemaining, String planDescription, boolean active, NthbeServer selectedServer) {
        // With no display name or expiry given, these default to an empty string and 0.
        this(email, daysRemaining, planDescription, active, selectedServer, "", 0L);
    }

    public NthbeSession(String email, long daysRemaining, String planDescription, boolean active, NthbeServer selectedServer, String displayName, long expiryEpochSeconds) {
        this.email = email;
        this.daysRemaining = daysRemaining;
        this.planDescription = planDescription;
        this.active = active;
        this.selectedServer = selectedServer;
        // A null display name is stored as an empty string.
        this.displayName = displayName == null ? "" : displayName;
        this.expiryEpochSeconds = expiryEpochSeconds;
    }

    public String getEmail() {
        return email;
    }

    public long getDaysRemaining() {
        return daysRemaining;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public boolean isActive() {
        return active;
    }

    public NthbeServer getSelectedServer() {
        return selectedServer;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getExpiryEpochSeconds() {
        return expiryEpochSeconds;
    }
}
