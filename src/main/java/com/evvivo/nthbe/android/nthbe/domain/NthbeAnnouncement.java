package com.evvivo.nthbe.android.nthbe.domain;

/**
 * A notice from the operator, with an optional link.
 */
public final class NthbeAnnouncement {

    /** The announcement text. */
    public final String message;

    /** The destination the notice points at. */
    public final String url;

    /**
     * Both values are stored as given, with no checks, so either may be null.
     */
    public NthbeAnnouncement(String message, String url) {
        this.message = message;
        this.url = url;
    }
}
