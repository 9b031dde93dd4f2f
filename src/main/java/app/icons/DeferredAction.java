/*
 * Runs one deferred piece of work chosen by kind, casting target and the four untyped arguments
 * differently in each branch. Kind 0 downloads, verifies and installs an app update, then reports
 * the outcome through a TaskResult posted on the holder's handler. Kind 1 forwards its arguments
 * to HomeViewModel.enqueue. Any other kind rebuilds the filtered and sorted app list of the
 * routing screen. The arguments must match the types each branch casts to, or run fails with a
 * ClassCastException.
 */
package app.icons;

import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.ConnectionRef;
import app.actions.HomeViewModel;
import app.failure.Callback;
import app.log.AppLog;
import app.log.LogLevel;
import app.session.TaskResult;
import app.ui.IconType;
import app.ui.MainScreen;
import app.ui.RowClickListener;
import app.ui.RowComparator;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeAppUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

public final class DeferredAction implements Runnable {
    /**
     * Picks the branch in run: 0 for the update, 1 for enqueue and anything else for the app list.
     */
    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;

    public DeferredAction(Object target, Object arg1, Object arg2, Object arg3, Object arg4, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) target;
                final AccountHolder holder = backend.runtime;
                // The update task is the handle passed to every update step, and it is closed on
                // every path out of this branch.
                final NativeAppUpdate.Task access = (NativeAppUpdate.Task) arg1;
                final NativeAppUpdate.Release release;
                final File packageFile;
                try {
                    release = NthbeNativeAccountBackend.fetchUpdateRelease(access);
                    // A release that is no longer newer is treated as a failure and takes the same
                    // catch path as a failed download.
                    if (!release.newer)
                        throw new IllegalStateException("No newer release any more");
                    // The package is downloaded into the updates folder of the app cache,
                    // reporting progress through UpdateProgress. It is then verified against the
                    // release before it is handed to the installer.
                    packageFile = NativeAppUpdate.download(
                        release,
                        new File(holder.context.getCacheDir(), "updates"),
                        new UpdateProgress(backend, access, (ConnectionRef) arg2),
                        30_000,
                        access);
                    NativeAppUpdate.verifyPackage(holder.context, packageFile, release, access);
                    AppLog.info(
                        "App update %s (%s) downloaded and checked; handing it to the installer",
                        release.version,
                        release.build);
                    NativeAppUpdate.install(holder.context, packageFile, (IntentSender) arg3, access);
                    // Downloads are removed once the installer has the package, and the callback
                    // receives a kind-2 TaskResult with no error.
                    NthbeNativeAccountBackend.clearUpdateDownloads(holder.context);
                    holder.handler.post(new TaskResult(access, (Callback) arg4, null, 2));
                } catch (final Throwable e) {
                    try {
                        NthbeNativeAccountBackend.clearUpdateDownloads(holder.context);
                        if (!access.live())
                            AppLog.info("App update stopped: cancelled");
                        else {
                            AppLog.log(LogLevel.ERROR, "App update failed", null, e);
                            holder.handler.post(
                                new TaskResult(
                                    access,
                                    (Callback) arg4, e, 1));
                        }
                    } catch (final Throwable throwable) {
                        // If the cleanup or the reporting itself throws, access is closed here
                        // before that throwable propagates, because the close below would be
                        // skipped.
                        access.close();
                        throw throwable;
                    }
                }
                access.close();
                break;
            }
            case 1: {
                ((HomeViewModel) target).enqueue((Executor) arg1, (Supplier) arg2,
                    (Runnable) arg3, (Runnable) arg4);
                break;
            }
            default: {
                final MainScreen main = (MainScreen) target;
                final LinearLayout container = (LinearLayout) arg1;
                container.removeAllViews();
                // The query is trimmed and lowercased with Locale.ROOT; an empty query keeps every
                // row.
                final String lower = ((EditText) arg2).getText().toString().trim()
                    .toLowerCase(Locale.ROOT);
                final ArrayList filtered = new ArrayList();
                // Each element is an Object[] of display name, package name, icon Drawable or
                // null, and subtitle text. The name is matched in lowercase and the package name
                // as given. For example, the query " Maps " becomes "maps" and keeps a row named
                // "Maps".
                for (final Object element : (List) arg3) {
                    final Object[] pair = (Object[]) element;
                    final String name = (String) pair[0];
                    final String packageName = (String) pair[1];
                    if (lower.isEmpty() || name.toLowerCase(Locale.ROOT).contains(lower)
                        || packageName
                        .contains(
                        lower))
                        filtered.add(pair);
                }
                final Set selected = (Set) arg4;
                // Rows are ordered by a RowComparator that is given the selected set.
                filtered.sort(new RowComparator(selected));
                for (final Object element : filtered) {
                    final Object[] pair = (Object[]) element;
                    final String packageName = (String) pair[1];
                    final LinearLayout row = main.newRow();
                    row.setGravity(16);
                    row.setPadding(0, main.dp(6.0F), 0, main.dp(6.0F));
                    row.setTag("app-routing-row-" + packageName);
                    final ImageView icon = new ImageView(main.getContext());
                    // A row with a null icon slot gets the apps icon tinted with the secondary
                    // text color.
                    if (pair[2] != null)
                        icon.setImageDrawable((Drawable) pair[2]);
                    else
                        icon.setImageDrawable(main.tintedIcon(main.secondaryTextColor, IconType.APPS));
                    final LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                        main
                        .dp(32.0F),
                        main.dp(32.0F));
                    iconLp.rightMargin = main.dp(12.0F);
                    row.addView(icon, iconLp);
                    final ViewGroup col = main.newColumn();
                    final TextView nameTv = main.newLabel(
                        (String) pair[0], 14.0F, main.primaryTextColor, false);
                    nameTv.setMaxLines(1);
                    col.addView(nameTv, MainScreen.matchWidthParams());
                    final TextView subTv = main.newLabel(
                        (String) pair[3], 11.0F, main.secondaryTextColor, false);
                    subTv.setMaxLines(1);
                    col.addView(subTv, MainScreen.matchWidthParams());
                    // A zero width with weight 1 lets the text column take the space left between
                    // the icon and the checkbox.
                    row.addView(col, new LinearLayout.LayoutParams(0, -2, 1.0F));
                    final CheckBox cb = new CheckBox(main.getContext());
                    cb.setChecked(selected.contains(packageName));
                    // The checkbox only shows whether the package was in the selected set when the
                    // row was built. Clicks are handled by the row's RowClickListener, which
                    // receives the set, the package name and the checkbox.
                    cb.setClickable(false);
                    row.addView(cb, MainScreen.wrapParams());
                    row.setOnClickListener(new RowClickListener(selected, packageName, cb, 0));
                    container.addView(row, MainScreen.matchWidthParams());
                }
            }
        }
    }
}
