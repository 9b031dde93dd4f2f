/*
 * Receives the result of one app update check for a HomeViewModel. Each callback ignores the
 * result if the model is closed or updateGeneration has moved past requestId, so only the latest
 * check changes state. Otherwise it clears accountRequestInFlight and records the check time and
 * outcome on the backend holder. On failure it then posts StateResetConsumer 15, and on success an
 * UpdateInfoConsumer, to the main thread.
 */
package app.actions;

import android.os.SystemClock;

import app.failure.Callback;
import app.log.AppLog;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.UpdateInfo;

public final class UpdateCheckCallback implements Callback {
    public final boolean manual;
    public final HomeViewModel owner;
    /**
     * updateGeneration as it was when this check started.
     */
    public final long requestId;
    /**
     * When false, no message is posted on failure or when no update is found.
     */
    public final boolean showErrors;

    public UpdateCheckCallback(HomeViewModel homeViewModel, long j, boolean z, boolean z2) {
        this.owner = homeViewModel;
        this.requestId = j;
        this.manual = z;
        this.showErrors = z2;
    }

    @Override // app.failure.Callback
    public final void onFailure(Throwable th) {
        HomeViewModel homeViewModel = this.owner;
        if (homeViewModel.closed || this.requestId != homeViewModel.updateGeneration) {
            return;
        }
        homeViewModel.accountRequestInFlight = false;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        homeViewModel.backendHolder.recordUpdateCheck(elapsedRealtime, false);
        homeViewModel.postToMain(new StateResetConsumer(15));
        AppLog.warn("App update check failed: %s", HomeViewModel.messageOf(th));
        // 0 stands for no message.
        int i = this.showErrors ? R.string.update_check_failed : 0;
        if (i != 0) {
            this.owner.postToMain(new ResourceMessageConsumer(i, 1, this));
        }
    }

    @Override // app.failure.Callback
    public final void onSuccess(Object obj) {
        UpdateInfo updateInfo = (UpdateInfo) obj;
        HomeViewModel homeViewModel = this.owner;
        if (homeViewModel.closed || this.requestId != homeViewModel.updateGeneration) {
            return;
        }
        homeViewModel.accountRequestInFlight = false;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        homeViewModel.backendHolder.recordUpdateCheck(elapsedRealtime, true);
        String string = homeViewModel.c().getSharedPreferences("nthbe_ui", 0).getString("app_update_prompted", "");
        // The prompt shows when an update exists and it is mandatory, the check was manual, or its
        // key differs from app_update_prompted in the nthbe_ui preferences. For example, an
        // automatic, non-mandatory result whose key matches the stored one shows no prompt.
        boolean z = updateInfo != null && (updateInfo.mandatory || this.manual || !updateInfo.getKey().equals(string));
        // A message is posted only when errors are shown and no update came back; otherwise 0.
        int i = (!this.showErrors || updateInfo != null) ? 0 : R.string.update_check_current;
        this.owner.postToMain(new UpdateInfoConsumer(this, updateInfo, z, i));
    }
}
