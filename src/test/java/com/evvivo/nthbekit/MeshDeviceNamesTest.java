package com.evvivo.nthbekit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Mesh device name: the user's name cleaned up, else the device's own name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshDeviceNamesTest {
    @Test
    public void namesAreNormalizedAndTheDefaultFallsBackToTheModel() {
        assertEquals("", MeshDeviceNames.normalize(null));
        assertEquals("Living room tablet", MeshDeviceNames.normalize("  Living \t room\n tablet "));

        Application context = RuntimeEnvironment.getApplication();
        Settings.Global.putString(context.getContentResolver(), "device_name", " \u0007 ");
        assertEquals(MeshDeviceNames.normalize(Build.MODEL).isEmpty() ? "android"
                : MeshDeviceNames.normalize(Build.MODEL), MeshDeviceNames.defaultName(context));
        Settings.Global.putString(context.getContentResolver(), "device_name", "Kitchen  phone");
        assertEquals("Kitchen phone", MeshDeviceNames.defaultName(context));
    }
}
