/*
 * Takes a Mesh device in a temporary directory through its life: opening without create fails,
 * opening with create gives an unregistered device, a registration advanced through a checkpoint
 * step and then an update step registers it, and reopening needs the same passcode and returns the
 * same public key. The directory on disk is the only state shared between the two opens.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A Mesh device: made once, registered through its identity, opened again only with its passcode. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeMeshDeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRegisteredDeviceStaysRegisteredAndNeedsItsPasscode() {
        String directory = new File(folder.getRoot(), "mesh").getPath();
        byte[] passcode = "1234".getBytes(StandardCharsets.UTF_8);
        // With create false and nothing yet in the directory, open throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> NativeMeshDevice.open(directory, passcode, false, "Phone"));

        byte[] publicKey;
        try (NativeMeshDevice device = NativeMeshDevice.open(directory, passcode, true, "Kitchen  Phone")) {
            assertFalse(device.registered());
            // "Kitchen  Phone" becomes lowercase with its run of spaces turned into one hyphen,
            // and the mesh name "Home" follows in lowercase after a dot.
            assertEquals("kitchen-phone.home", device.meshName("Home", null));
            // Kept so that the reopened device can be shown to hold the same identity.
            publicKey = device.identity().publicKey();
            try (NativeMeshRegistration registration = device.identity().registration(
                    1L, "com.evvivo.nthbe.android", "www.service.example", "challenge", null, null)) {
                NativeMeshRegistration.Action action = registration.action();
                assertEquals(NativeMeshRegistration.CHECKPOINT, action.kind);
                // The first action is a checkpoint, and answering it as UPDATE is refused, so each
                // step must be advanced with the kind the registration hands out.
                assertThrows(IllegalStateException.class, () -> registration.advance(action.operation,
                        action.sequence, NativeMeshRegistration.UPDATE, "", "", "", null));
                registration.advance(action.operation, action.sequence, action.kind, "", "", "", null);
                NativeMeshRegistration.Action update = registration.action();
                // The second action is answered as UPDATE, after which the device reports
                // registered.
                registration.advance(update.operation, update.sequence, NativeMeshRegistration.UPDATE, "", "", "", null);
            }
            assertTrue(device.registered());
        }

        assertThrows(IllegalStateException.class,
                () -> NativeMeshDevice.open(directory, "4321".getBytes(StandardCharsets.UTF_8), false, null));
        try (NativeMeshDevice again = NativeMeshDevice.open(directory, passcode, false, null)) {
            assertTrue(again.registered());
            assertArrayEquals(publicKey, again.identity().publicKey());
        }
    }
}
