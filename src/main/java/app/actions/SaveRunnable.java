/*
 * Completes a save of entry lists. It clears the controller's stale-entries flag, posts a
 * ProfileStateUpdate carrying the source and target lists, the code, the time and the label to the
 * main thread, and for one specific code also triggers an update check.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.EntryList;

public final class SaveRunnable implements Runnable {
    public final EntryList source;
    public final AppController model;
    public final int code;
    public final EntryList target;
    public final long time;
    public final String label;

    public SaveRunnable(AppController model, EntryList source, int count, EntryList destination, long value, String text) {
        this.model = model;
        this.source = source;
        this.code = count;
        this.target = destination;
        this.time = value;
        this.label = text;
    }

    @Override
    public final void run() {
        AppController controller = this.model;
        // The stale flag is cleared here on the running thread, before the update is posted to the
        // main thread.
        controller.entriesStale = false;
        int device = this.code;
        ProfileStateUpdate runnable = new ProfileStateUpdate(this.source, device, this.target, this.time, this.label);
        controller.postToMain(runnable);
        // Only the code -13 calls checkForUpdate, and it does so after the update has been posted.
        // Any other code skips it.
        if (device == -13) {
            controller.checkForUpdate();
        }
    }
}
