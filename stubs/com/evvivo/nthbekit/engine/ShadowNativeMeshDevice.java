// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshDevice (library nthbekit_jni, not
// in the tree): a Mesh device's state lives in "device.json" in the state directory the Java side
// names: its identifier, name, whether it is registered, and its identity key sealed with the
// passcode. Open creates it when asked to, and refuses a wrong passcode.
// State: {registered "1"/"0", name, identifier, directory}.
package com.evvivo.nthbekit.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshDevice", isInAndroidSdk = false)
public class ShadowNativeMeshDevice {
    static final String FILE_NAME = "device.json";

    static final class Device {
        final File file;
        final String identifier;
        String name;
        long identity;

        Device(File file, String identifier, String name) {
            this.file = file;
            this.identifier = identifier;
            this.name = name;
        }

        boolean registered() {
            ShadowNativeMeshIdentity.Identity owner = Engine.lookup(identity, ShadowNativeMeshIdentity.Identity.class);
            return owner != null && owner.registered;
        }

        /** Writes the registered flag back into the state file. */
        void save() {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                json.put("registered", registered());
                Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException ignored) {
            }
        }
    }

    @Implementation
    protected static long[] nativeOpen(String stateDirectory, byte[] passcode, boolean create, String deviceName) {
        if (passcode.length == 0) return null;
        File directory = new File(stateDirectory);
        File file = new File(directory, FILE_NAME);
        byte[] key = MeshKeys.sha256(MeshKeys.utf8("nthbekit-mesh-device"), passcode);
        byte[] scalar;
        JSONObject json;
        try {
            if (file.isFile()) {
                json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                scalar = MeshKeys.open(key, HexFormat.of().parseHex(json.getString("key")),
                        MeshKeys.utf8(json.getString("identifier")));
                if (!MeshKeys.validPrivate(scalar)) return null;
            } else {
                if (!create || (!directory.isDirectory() && !directory.mkdirs())) return null;
                scalar = MeshKeys.generate();
                String identifier = HexFormat.of().formatHex(MeshKeys.random(8));
                json = new JSONObject().put("identifier", identifier).put("registered", false)
                        .put("name", deviceName == null ? "" : ShadowMeshDeviceNames.nativeNormalize(deviceName))
                        .put("key", HexFormat.of().formatHex(MeshKeys.seal(key, MeshKeys.random(12), scalar,
                                MeshKeys.utf8(identifier))));
                Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException | IllegalArgumentException unreadable) {
            return null;
        }
        Device device = new Device(file, json.optString("identifier"), json.optString("name"));
        if (deviceName != null && !deviceName.isEmpty()) device.name = ShadowMeshDeviceNames.nativeNormalize(deviceName);
        ShadowNativeMeshIdentity.Identity identity = new ShadowNativeMeshIdentity.Identity(scalar);
        identity.registered = json.optBoolean("registered");
        identity.device = device;
        device.identity = Engine.register(identity);
        return new long[] {Engine.register(device), device.identity};
    }

    @Implementation
    protected static String[] nativeState(long token) {
        Device device = Engine.lookup(token, Device.class);
        if (device == null) return null;
        return new String[] {device.registered() ? "1" : "0", device.name, device.identifier,
                device.file.getParentFile().getAbsolutePath()};
    }

    /** The device's name in a Mesh: its name (else the server given, else its id) as a DNS label. */
    @Implementation
    protected static String nativeName(long token, String mesh, String providedServer) {
        Device device = Engine.lookup(token, Device.class);
        if (device == null || mesh.isEmpty()) return null;
        String base = !device.name.isEmpty() ? device.name
                : providedServer != null && !providedServer.isEmpty() ? providedServer : device.identifier;
        return label(base) + "." + label(mesh);
    }

    static String label(String text) {
        String label = text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return label.length() > 63 ? label.substring(0, 63) : label;
    }

    @Implementation
    protected static void nativeClose(long token) {
        Engine.remove(token, Device.class);
    }
}
