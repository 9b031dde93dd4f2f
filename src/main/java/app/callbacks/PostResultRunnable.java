/*
 * Reads the rules from the settings store and posts a DisplayPrefsResult with the request code,
 * creation time and result to the view model's main handler. The single constructor fixes reload
 * to false.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

public final class PostResultRunnable implements Runnable {

    public final MainViewModel viewModel;
    public final boolean reload;
    public final int requestCode;
    public final long createdAtMs;

    public PostResultRunnable(int requestCode, long createdAtMs, MainViewModel viewModel) {
        this.viewModel = viewModel;
        reload=false;
        this.requestCode = requestCode;
        this.createdAtMs = createdAtMs;
    }

    @Override
    public final void run() {
        MainViewModel model=viewModel;

        ServerSummary  prefs = model.settingsStore.rules(this.reload);
        model.mainHandler.post(new DisplayPrefsResult(viewModel,requestCode,createdAtMs,prefs));

    }
}
