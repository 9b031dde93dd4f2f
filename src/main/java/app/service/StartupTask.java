/*
 * Runs startup steps chosen by taskId with a Context. Case 0 moves work onto a one-thread executor
 * that runs case 1, which installs with an InstallCallback and the default listener. Case 2
 * restores stored app locales once on API 33 and later, and any other id calls p_2.q.
 */
package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import app.install.InstallListener;
import app.locale.LocaleStorage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final int taskId;
    public final Context context;

    public StartupTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                // With no core threads and zero keep-alive, the single worker exits as soon as its
                // queue is empty.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new StartupTask(this.context, 1));
                return;
            }
            case 1: {
                InstallCallback callback = new InstallCallback();
                InstallListener listener = StartupInstaller.defaultListener;
                StartupInstaller.install(this.context, callback, listener, false);
                return;
            }
            case 2: {
                if (Build.VERSION.SDK_INT >= 33) {
                    Context context = this.context;
                    ComponentName componentName = new ComponentName(context,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // State 1 is PackageManager.COMPONENT_ENABLED_STATE_ENABLED.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        // Stored locales are applied only when p_2.b().a.a is empty, and only if
                        // the locale system service exists.
                        if (androidx.appcompat.app.p_2.b().a.a.isEmpty()) {
                            String locales = LocaleStorage.read(context);
                            Object systemService = context.getSystemService("locale");
                            if (systemService != null) {
                                androidx.appcompat.app.m_2.b(systemService, androidx.appcompat.app.l_2.a(locales));
                            }
                        }
                        // Enabling the component makes later runs skip this whole branch.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every run, whatever the API level or component state.
                androidx.appcompat.app.p_2.f_3 = true;
                return;
            }
            default: {
                androidx.appcompat.app.p_2.q(this.context);
                return;
            }
        }
    }
}
