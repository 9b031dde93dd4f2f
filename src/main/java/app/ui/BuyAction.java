/*
 * Runs one of four activity actions, chosen by a fixed action code: an account command on the
 * native backend's worker, a mail composer for the support address, a second account command
 * behind a loading indicator, or the system notification settings for this app. Each branch casts
 * the ModeStore's target to NthbeActivity, so the holder must point at that activity whenever run
 * executes.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.actions.HomeViewModel;
import app.actions.LoggingCallback;
import app.actions.StateConsumer;
import app.icons.AccountCommandTask;
import app.icons.AccountHolder;
import app.tasks.AccountOperation;
import app.wrapper.ModeStore;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;

public final class BuyAction implements Runnable {
    /**
     * Chooses the branch in run; any value other than 0, 1 or 2 falls through to the notification
     * settings branch.
     */
    public final int action;
    public final ModeStore activityHolder;

    public BuyAction(ModeStore activityHolder, int action) {
        this.action = action;
        this.activityHolder = activityHolder;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                {
                    ModeStore holder = this.activityHolder;
                    HomeViewModel viewModel = ((NthbeActivity) holder.target).viewModel;
                    // The StateConsumer gets the holder itself (code 0), not the view model, and
                    // is passed into the AccountOperation built on the next line.
                    StateConsumer onResult = new StateConsumer(0, holder);
                    AccountOperation operation = new AccountOperation(viewModel, onResult, false);
                    NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.backend;
                    // Command code 1 here, against code 2 in the loading branch below, selects
                    // which account command the task runs.
                    AccountCommandTask task = new AccountCommandTask(backend, operation, 1);
                    // Both the task and the operation are handed to the backend's worker, so one
                    // call queues the work together with its result handler.
                    AccountHolder.submit(backend.worker, task, operation);
                    return;
                }
            case 1:
                {
                    Context context = (NthbeActivity) activityHolder.target;
                    // ACTION_SENDTO with a mailto URI only resolves to apps that handle email, so
                    // on a device without one startActivity throws and the catch below runs.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No mail app installed: show the address instead
                        Toast.makeText(context, "support@mail.example", Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            case 2:
                {
                    HomeViewModel viewModel = ((NthbeActivity) activityHolder.target).viewModel;
                    // Unlike action 0, this branch shows the loading state before queuing the
                    // command, and it reports through a LoggingCallback (code 1) rather than an
                    // AccountOperation.
                    viewModel.showLoading();
                    LoggingCallback callback = new LoggingCallback(viewModel, 1);
                    NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) viewModel.backendHolder.backend;
                    AccountCommandTask task = new AccountCommandTask(backend, callback, 2);
                    AccountHolder.submit(backend.worker, task, callback);
                    return;
                }
            default:
                {
                    Context context = (NthbeActivity) activityHolder.target;
                    String packageName = context.getPackageName();
                    try {
                        // The APP_PACKAGE extra narrows the settings screen to this package; not
                        // every device resolves this action, which is why
                        // ActivityNotFoundException is caught.
                        context.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", packageName));
                    } catch (ActivityNotFoundException e) {
                        // Fall back to the app details screen
                        context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                Uri.parse("package:" + packageName)));
                    }
                    return;
                }
        }
    }
}
