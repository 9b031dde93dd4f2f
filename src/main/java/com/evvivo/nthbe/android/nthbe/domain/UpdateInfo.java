package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Immutable update descriptor; withStatus returns a changed copy.
 */
public final class UpdateInfo {
    public final long size;
    public final boolean mandatory;
    public final String error;
    public final UpdateStatus status;
    public final String filePath;
    public final String changelog;
    public final String sha;
    public final String downloadUrl;
    public final String packageName;
    public final int progress;
    public final boolean verified;
    public final String versionName;

    public UpdateInfo(String versionName, String downloadUrl, boolean mandatory, boolean verified, String filePath, String sha, String changelog, String packageName, long size, UpdateStatus status, int progress, String error) {
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.mandatory = mandatory;
        this.verified = verified;
        this.filePath = filePath;
        this.sha = sha;
        this.changelog = changelog;
        this.packageName = packageName;
        this.size = size;
        this.status = status;
        this.progress = progress;
        this.error = error;
    }

    public final boolean isInProgress() {
        UpdateStatus updateStatus = UpdateStatus.DOWNLOADING;
        UpdateStatus updateStatus2 = this.status;
        // Downloading, verifying and installing count as in progress; available and failed do not.
        return updateStatus2 == updateStatus || updateStatus2 == UpdateStatus.VERIFYING || updateStatus2 == UpdateStatus.INSTALLING;
    }

    public final String getKey() {
        // Verified entries key on version plus hash, so a different hash for the same version gets
        // a different key.
        if (this.verified) {
            return this.versionName + "#" + this.sha;
        }
        return this.versionName;
    }

    public final UpdateInfo withStatus(UpdateStatus updateStatus, int progress, String error) {
        return new UpdateInfo(this.versionName, this.downloadUrl, this.mandatory, this.verified, this.filePath, this.sha, this.changelog, this.packageName, this.size, updateStatus, progress, error);
    }
}
