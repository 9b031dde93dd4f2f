// Stand-in for the device's app languages (Android's LocaleManagerService with the activity
// manager), which Robolectric does not have: its ShadowLocaleManager only keeps the list an app
// sets. As Android does, a changed list is applied to the app's configuration (an empty list
// follows the system's language) and the app's activities are recreated with it; the list is
// kept for the app's later starts. The rest is Robolectric's ShadowLocaleManager.
package com.evvivo.nthbekit.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.LocaleManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.LocaleList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowLocaleManager;

@Implements(value = LocaleManager.class, minSdk = 33)
public class ShadowLocaleManagerHost extends ShadowLocaleManager {

    @Implementation
    protected void setApplicationLocales(String packageName, LocaleList locales) {
        super.setApplicationLocales(packageName, locales);
        Application app = RuntimeEnvironment.getApplication();
        if (!app.getPackageName().equals(packageName)) return;
        LocaleList shown = locales.isEmpty() ? getSystemLocales() : locales;
        Resources resources = app.getResources();
        // The same languages again change nothing, as on a device.
        if (shown.equals(resources.getConfiguration().getLocales())) return;
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocales(shown);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        for (IBinder token : reflector(ShadowActivityThread.ActivityThreadReflector.class, thread).getActivities().keySet()) {
            Activity activity = thread.getActivity(token);
            if (!activity.isFinishing()) activity.recreate();
        }
    }
}
