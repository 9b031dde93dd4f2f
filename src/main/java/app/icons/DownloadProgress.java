package app.icons;

import app.actions.ConnectionRef;
import app.service.ProgressNotification;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeAppUpdate;

/** Reports download progress as an integer percentage, posting to the main
    handler only when the percentage changes. */
public final class DownloadProgress implements NativeAppUpdate.Progress {
    /**
     * Field names do not match their contents: lastPercent holds the task, owner holds the
     * connection, and account holds the last posted percentage.
     */
    public final NthbeNativeAccountBackend listener;
    public final NativeAppUpdate.Task lastPercent;
    public final ConnectionRef owner;
    public int account;

    public DownloadProgress(NthbeNativeAccountBackend listener, NativeAppUpdate.Task owner, ConnectionRef percent) {
        this.listener = listener;
        this.lastPercent = owner;
        this.owner = percent;
        // Starts at -1 so that the first report, even 0%, is always posted.
        this.account = -1;
    }

    @Override public boolean cancelled() {
        // Cancellation follows the task: once it is no longer live, the download is told to stop.
        return !lastPercent.live();
    }

    @Override public void onProgress(long read, long length) {
        // Integer percentage floored, e.g. 512 of 2048 bytes gives 25. An unknown, zero or
        // negative length is reported as 0.
        int percent = length > 0L ? (int) (read * 100L / length) : 0;
        // Only a changed value is posted, so the main thread sees at most one message per percent
        // step.
        if (percent != this.account) {
            this.account = percent;
            listener.runtime.mainHandler.post(new ProgressNotification(lastPercent, owner, percent));
        }
    }
}
