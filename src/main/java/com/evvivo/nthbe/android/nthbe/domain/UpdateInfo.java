/*
 * Immutable description of an app update and its download progress. A status change produces a new
 * instance through withStatus, which keeps every other field. getKey gives the identity used for
 * an update, and isInProgress reports the working states.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public final class UpdateInfo {
    public final long size;
    public final boolean mandatory;
    public final String error;
    public final UpdateStatus status;
    public final String link;
    public final String changelog;
    public final String build;
    public final String downloadUrl;
    public final String sha256;
    public final int progress;
    public final boolean inApp;
    public final String versionName;

    public UpdateInfo(String versionName, String downloadUrl, boolean mandatory, boolean inApp, String link, String build, String changelog, String sha256, long size, UpdateStatus status, int progress, String error) {
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.mandatory = mandatory;
        this.inApp = inApp;
        this.link = link;
        this.build = build;
        this.changelog = changelog;
        this.sha256 = sha256;
        this.size = size;
        this.status = status;
        this.progress = progress;
        this.error = error;
    }

    /**
     * True only for DOWNLOADING, VERIFYING or INSTALLING; AVAILABLE, FAILED and a null status give
     * false.
     */
    public final boolean isInProgress() {
        UpdateStatus updateStatus = UpdateStatus.DOWNLOADING;
        UpdateStatus updateStatus2 = this.status;
        return updateStatus2 == updateStatus || updateStatus2 == UpdateStatus.VERIFYING || updateStatus2 == UpdateStatus.INSTALLING;
    }

    public final String getKey() {
        // In-app entries key on version plus build, so a different build for the same version gets
        // a different key.
        if (this.inApp) {
            // For example, version "2.1" with build "7" gives "2.1#7"; a null build gives
            // "2.1#null".
            return this.versionName + "#" + this.build;
        }
        return this.versionName;
    }

    public final UpdateInfo withStatus(UpdateStatus updateStatus, int progress, String error) {
        // progress and error are replaced outright, so callers must pass the values they want to
        // keep.
        return new UpdateInfo(this.versionName, this.downloadUrl, this.mandatory, this.inApp, this.link, this.build, this.changelog, this.sha256, this.size, updateStatus, progress, error);
    }
}
