/*
 * Holds one offered app update as an immutable value. Progress through download, verification and
 * installation is recorded by deriving a new copy with with() rather than by changing fields, so
 * any reference held elsewhere keeps its old phase. promptKey() gives the key used to tell offers
 * apart, and busy() groups the three in-progress phases.
 */
package com.evvivo.nthbe.android.nthbe.domain;

/**
 * An available app update, together with the state of its download and installation.
 */
public final class NthbeAppUpdate {

    public enum Phase { AVAILABLE, DOWNLOADING, VERIFYING, INSTALLING, FAILED }

    public final String version;
    public final String notes;
    public final boolean mandatory;
    public final boolean inApp;
    public final String link;
    public final String build;
    public final String downloadUrl;
    public final String sha256;
    public final long size;
    public final Phase phase;
    public final int progress;
    public final String error;

    /**
     * Public construction always starts at AVAILABLE, with zero progress and no error; later
     * phases are reached only through with().
     */
    public NthbeAppUpdate(String version, String notes, boolean mandatory, boolean inApp, String link, String build,
            String downloadUrl, String sha256, long size) {
        this(version, notes, mandatory, inApp, link, build, downloadUrl, sha256, size, Phase.AVAILABLE, 0, null);
    }

    private NthbeAppUpdate(String version, String notes, boolean mandatory, boolean inApp, String link, String build,
            String downloadUrl, String sha256, long size, Phase phase, int progress, String error) {
        this.version = version;
        this.notes = notes;
        this.mandatory = mandatory;
        this.inApp = inApp;
        this.link = link;
        this.build = build;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.size = size;
        this.phase = phase;
        this.progress = progress;
        this.error = error;
    }

    /** Identifies this update for remembering whether it was already offered. */
    public String promptKey() {
        // In-app releases include the build, so two builds of one version are told apart.
        return inApp ? version + "#" + build : version;
    }

    /**
     * Copies every release field and replaces only phase, progress and error, so passing a null
     * error clears one left by an earlier failure.
     */
    public NthbeAppUpdate with(Phase phase, int progress, String error) {
        return new NthbeAppUpdate(
                version, notes, mandatory, inApp, link, build, downloadUrl, sha256, size, phase, progress, error);
    }

    /**
     * AVAILABLE and FAILED are the only phases not counted as busy.
     */
    public boolean busy() {
        return phase == Phase.DOWNLOADING || phase == Phase.VERIFYING || phase == Phase.INSTALLING;
    }
}
