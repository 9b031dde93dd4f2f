/*
 * Checks NativeAppUpdate.parse against the update manifest that ServiceStandIn serves: whether the
 * served release counts as newer than the running build, and refusal of a manifest for another
 * channel or one that does not parse. The parse helper fixes the product name, package suffix and
 * download address, so each case varies only the channel, version, build and manifest bytes.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evvivo.nthbekit.service.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NativeAppUpdateTest {
    private static NativeAppUpdate.Release parse(String channel, String version, String build, byte[] manifest) {
        return NativeAppUpdate.parse("nthbe-android", channel, ".apk",
                "https://downloads.example/update.php?channel=stable", version, build, manifest);
    }

    @Test
    public void theServedReleaseIsNewerOnlyThanAnOlderBuild() {
        byte[] manifest = ServiceStandIn.get().updateManifest();

        // The running build 577 is below the served 590, so newer is true; status 0 marks an
        // accepted manifest, which the refusal test contrasts with non-zero.
        NativeAppUpdate.Release release = parse("stable", "2.0.13", "577", manifest);
        assertEquals(0, release.status);
        assertTrue(release.newer);
        assertEquals("590", release.build);
        assertTrue(release.supportedOn(35));

        // A running build equal to the served 590 gets no update.
        assertFalse(parse("stable", "2.1.0", "590", manifest).newer);
    }

    @Test
    public void aManifestOfAnotherChannelOrUnreadableIsRefused() {
        byte[] manifest = ServiceStandIn.get().updateManifest();
        assertNotEquals(0, parse("beta", "2.0.13", "577", manifest).status);
        assertNotEquals(0, parse("stable", "2.0.13", "577", "<html>".getBytes(StandardCharsets.UTF_8)).status);
    }
}
