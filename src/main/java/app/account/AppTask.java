/*
 * Runs one of three unrelated jobs, chosen by kind, from four untyped argument slots that each
 * branch casts to the types it expects. A kind paired with the wrong arguments fails with
 * ClassCastException. Kind 0 re-fetches, downloads, verifies and installs an app update. It then
 * posts the outcome to the account core's handler as a TaskRunner. Kind 1 forwards its four
 * arguments to MainViewModel.enqueue. Any other kind rebuilds a searchable list of app rows in a
 * ConnectionsActivity, each row ending in a checkbox that mirrors a preference set.
 */
package app.account;

import android.content.Context;
import android.content.IntentSender;

import callbacks.Callback;
import app.callbacks.MainViewModel;
import app.callbacks.TimedRef;
import logging.Log2;
import com.evvivo.nthbe.android.core.log.PZLogger.LogLevel;
import emoji.support.TaskRunner;
import com.evvivo.nthbekit.NativeAppUpdate;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class AppTask implements Runnable {
    /**
     * Selects the branch in run: 0 for the update, 1 for enqueue, and any other value for the app
     * list.
     */
    public final int kind;
    /**
     * Holds the backend, the MainViewModel or the ConnectionsActivity, depending on kind. first to
     * fourth are read in the order each branch casts them.
     */
    public final Object receiver;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public AppTask(Object receiver, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                NativeAppUpdate.Task task = (NativeAppUpdate.Task) first;
                TimedRef ref = (TimedRef) second;
                IntentSender sender = (IntentSender) third;
                Callback callback = (Callback) fourth;
                NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) receiver;
                AccountCore core = backend.sharedAccount;
                try {
                    NativeAppUpdate.Release release = NthbeNativeAccountBackend.fetchUpdateRelease(task);
                    // The release is fetched again at run time. If it is no longer newer, the
                    // throw goes to the catch block, which clears downloads and reports the
                    // failure.
                    if (!release.newer) {
                        throw new IllegalStateException("No newer release any more");
                    }
                    Context context = core.context;
                    // The download goes to an "updates" folder under the app cache, with a
                    // ProgressListener built from the backend, task and ref.
                    File file = NativeAppUpdate.download(release, new File(context.getCacheDir(), "updates"),
                            new ProgressListener(backend, task, ref), 30000, task);
                    // Verification comes before install. A failed check throws into the catch
                    // block, so install is never reached with that file.
                    NativeAppUpdate.verifyPackage(context, file, release, task);
                    Log2.info("App update %s (%s) downloaded and checked; handing it to the installer",
                            release.version, release.build);
                    NativeAppUpdate.install(context, file, sender, task);
                    // Downloads are cleared here after install returns, and also in the catch
                    // block, so the update files are removed on both paths.
                    NthbeNativeAccountBackend.clearUpdateDownloads(context);
                    // Success is posted with mode 2 and a null error. Failure below uses mode 1
                    // and carries the error.
                    backend.sharedAccount.handler.post(new TaskRunner(task, callback, null, 2));
                } catch (Throwable error) {
                    NthbeNativeAccountBackend.clearUpdateDownloads(core.context);
                    // A failure after the task has stopped being live counts as a cancellation: it
                    // is only logged, and no callback is posted.
                    if (!task.live()) {
                        Log2.info("App update stopped: cancelled");
                    } else {
                        Log2.log(LogLevel.ERROR, "App update failed", null, error);
                        core.handler.post(new TaskRunner(task, callback, error, 1));
                    }
                } finally {
                    // The task is closed on every outcome, including success, failure and
                    // cancellation.
                    task.close();
                }
            }
            case 1 -> ((MainViewModel) receiver).enqueue((Executor) first, (Supplier) second,
                    (Runnable) third, (Runnable) fourth);
            default -> {
                ui.ConnectionsActivity value = (ui.ConnectionsActivity) receiver;
                android.widget.LinearLayout target = (android.widget.LinearLayout) first;
                // Old rows are removed first, so repeated runs replace the list instead of adding
                // to it.
                target.removeAllViews();
                // The query is trimmed and lowercased with Locale.ROOT. An empty query matches
                // every app.
                String query = ((android.widget.EditText) second).getText().toString().trim()
                        .toLowerCase(java.util.Locale.ROOT);
                var matches = new java.util.ArrayList<Object[]>();
                @SuppressWarnings("unchecked")
                java.util.List<Object[]> apps = (java.util.List<Object[]>) third;
                @SuppressWarnings("unchecked")
                java.util.Set<String> preference = (java.util.Set<String>) fourth;
                // Each item holds the display name at 0, the package name at 1, an optional
                // Drawable at 2, and second-line text at 3. The name is lowercased before
                // matching, but the package is not, so the query "maps" matches the name "Maps" or
                // the package "com.example.maps".
                for (Object[] item : apps) {
                    String name = (String) item[0];
                    String packageName = (String) item[1];
                    if (query.isEmpty() || name.toLowerCase(java.util.Locale.ROOT).contains(query)
                            || packageName.contains(query)) {
                        matches.add(item);
                    }
                }
                // Matches are ordered by a ColumnOrderComparator built from the preference set
                // before any rows are built.
                matches.sort(new app.ui.ColumnOrderComparator(preference));
                for (Object[] item : matches) {
                    String packageName = (String) item[1];
                    android.widget.LinearLayout row = value.newRow();
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    row.setPadding(0, value.dp(6), 0, value.dp(6));
                    // The tag embeds the package name, so a row can be found later by package.
                    row.setTag("app-routing-row-" + packageName);
                    android.widget.ImageView icon = new android.widget.ImageView(value.getContext());
                    Object iconValue = item[2];
                    // A null icon slot falls back to the tinted APPS icon.
                    if (iconValue != null) {
                        icon.setImageDrawable((android.graphics.drawable.Drawable) iconValue);
                    } else {
                        icon.setImageDrawable(value.iconDrawable(value.iconTint, app.ui.IconType.APPS));
                    }
                    android.widget.LinearLayout.LayoutParams iconParams = new android.widget.LinearLayout.LayoutParams(
                            value.dp(32), value.dp(32));
                    iconParams.rightMargin = value.dp(12);
                    row.addView(icon, iconParams);
                    android.view.ViewGroup info = value.newColumn();
                    android.widget.TextView name = value.subtitleText((String) item[0], 14, value.textColor, false);
                    name.setMaxLines(1);
                    info.addView(name, ui.ConnectionsActivity.wrapParams());
                    android.widget.TextView packageView = value.subtitleText((String) item[3], 11, value.iconTint, false);
                    packageView.setMaxLines(1);
                    info.addView(packageView, ui.ConnectionsActivity.wrapParams());
                    // Width 0, WRAP_CONTENT height and weight 1 let the text column take all the
                    // width left between the icon and the checkbox.
                    row.addView(info, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
                    android.widget.CheckBox checkBox = new android.widget.CheckBox(value.getContext());
                    // The checkbox only shows whether the package is in the set. It is not
                    // clickable, so taps reach the row listener, which receives the set, the
                    // package and the checkbox.
                    checkBox.setChecked(preference.contains(packageName));
                    checkBox.setClickable(false);
                    row.addView(checkBox, ui.ConnectionsActivity.checkParams());
                    row.setOnClickListener(new app.ui.ActionClickListener(preference, packageName, checkBox, 0));
                    target.addView(row, ui.ConnectionsActivity.wrapParams());
                }
            }
        }
    }
}
