// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshRegistration (library
// nthbekit_jni, not in the tree): the registration transaction of a Mesh identity. A new
// registration goes CHECKPOINT -> UPDATE -> done; a persistent one whose ledger file already
// records this identity's key starts at REFRESH. Each step must name the current operation,
// sequence and action; done marks the identity (and its device) registered and appends to the
// ledger. The client HTTP body is multipart with the boundary the Java side declares; an HTTP
// response is JSON {"status": n}.
package com.evvivo.nthbekit.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HexFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshRegistration", isInAndroidSdk = false)
public class ShadowNativeMeshRegistration {
    static final int CHECKPOINT = 1, UPDATE = 2, REFRESH = 5, DONE_KIND = 6;
    static final int SUCCESS = 0, IDENTITY_MISMATCH = 1, FAILURE = 2, FAILED = 7, CANCELLED = 8;
    static final String BOUNDARY = "nthbekit-mesh-registration-v1";

    static final class Registration {
        long identity;
        final String packageName;
        final String host;
        final File ledger;
        byte[] previousKey;
        int kind;
        long operation;
        long sequence = 1;
        boolean cancelled;

        Registration(long identity, String packageName, String host, File ledger, int kind) {
            this.identity = identity;
            this.packageName = packageName;
            this.host = host;
            this.ledger = ledger;
            this.kind = kind;
            this.operation = 1 + (MeshKeys.RANDOM.nextLong() >>> 2);
        }
    }

    private static boolean inLedger(File ledger, byte[] key) {
        if (ledger == null || !ledger.isFile()) return false;
        try {
            return new String(Files.readAllBytes(ledger.toPath()), StandardCharsets.UTF_8)
                    .contains(HexFormat.of().formatHex(key));
        } catch (IOException unreadable) {
            return false;
        }
    }

    @Implementation
    protected static long nativeCreate(long identity, long platformToken, String packageName, String host,
                                       String challenge, byte[] leaseToken, byte[] certificateSha256) {
        if (ShadowNativeMeshIdentity.identity(identity) == null || packageName == null || packageName.isEmpty()
                || host == null || host.isEmpty() || challenge == null || challenge.isEmpty()
                || (certificateSha256 != null && certificateSha256.length != 32)) return 0;
        return Engine.register(new Registration(identity, packageName, host, null, CHECKPOINT));
    }

    @Implementation
    protected static long nativeOpenPersistent(long identity, long platformToken, String packageName,
                                               boolean transparencyRequired, String ledgerPath, String host,
                                               String deviceRegistrationEndpoint) {
        ShadowNativeMeshIdentity.Identity owner = ShadowNativeMeshIdentity.identity(identity);
        if (owner == null || packageName == null || packageName.isEmpty() || ledgerPath == null
                || host == null || host.isEmpty()) return 0;
        File ledger = new File(ledgerPath);
        File parent = ledger.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return 0;
        return Engine.register(new Registration(identity, packageName, host, ledger,
                inLedger(ledger, owner.publicKey) ? REFRESH : CHECKPOINT));
    }

    @Implementation
    protected static Object nativeAction(long transaction) {
        Registration registration = Engine.lookup(transaction, Registration.class);
        ShadowNativeMeshIdentity.Identity owner = registration == null ? null
                : Engine.lookup(registration.identity, ShadowNativeMeshIdentity.Identity.class);
        if (owner == null) return null;
        String device = owner.device == null ? HexFormat.of().formatHex(owner.publicKey, 1, 9) : owner.device.identifier;
        return Engine.newObject("NativeMeshRegistration$Action",
                new Class<?>[] {int.class, long.class, long.class, String.class, String.class, String.class,
                        byte[].class, byte[].class},
                registration.cancelled ? CANCELLED : registration.kind, registration.operation, registration.sequence,
                registration.packageName, registration.host, device, owner.publicKey.clone(),
                registration.previousKey == null ? null : registration.previousKey.clone());
    }

    private static int step(long transaction, long operationId, long sequence, int expectedAction) {
        Registration registration = Engine.lookup(transaction, Registration.class);
        if (registration == null) return FAILED;
        synchronized (registration) {
            if (registration.cancelled) return CANCELLED;
            ShadowNativeMeshIdentity.Identity owner = ShadowNativeMeshIdentity.identity(registration.identity);
            if (owner == null) return IDENTITY_MISMATCH;
            if (registration.kind == DONE_KIND || operationId != registration.operation
                    || sequence != registration.sequence || expectedAction != registration.kind) return FAILURE;
            registration.sequence++;
            if (registration.kind == CHECKPOINT) {
                registration.kind = UPDATE;
                return SUCCESS;
            }
            registration.kind = DONE_KIND;
            owner.registered = true;
            if (owner.device != null) owner.device.save();
            if (registration.ledger != null) {
                try {
                    Files.write(registration.ledger.toPath(), (registration.operation + " "
                            + HexFormat.of().formatHex(owner.publicKey) + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException failure) {
                    return FAILED;
                }
            }
            return SUCCESS;
        }
    }

    @Implementation
    protected static int nativeAdvance(long transaction, long operationId, long sequence, int expectedAction,
                                       String checkpoint, String certificatePem, String leaseToken, byte[] continuity) {
        return step(transaction, operationId, sequence, expectedAction);
    }

    @Implementation
    protected static byte[] nativeEncodeClientHttp(long transaction, long operationId, long sequence,
                                                   byte[] certificateDer, String token, long expiresEpochMilliseconds) {
        Registration registration = Engine.lookup(transaction, Registration.class);
        ShadowNativeMeshIdentity.Identity owner = registration == null ? null
                : Engine.lookup(registration.identity, ShadowNativeMeshIdentity.Identity.class);
        if (owner == null || operationId != registration.operation || sequence != registration.sequence) return null;
        StringBuilder body = new StringBuilder();
        String[][] fields = {{"operation", Long.toString(operationId)}, {"sequence", Long.toString(sequence)},
                {"action", Integer.toString(registration.kind)}, {"package", registration.packageName},
                {"token", token == null ? "" : token}, {"expires", Long.toString(expiresEpochMilliseconds)},
                {"public-key", HexFormat.of().formatHex(owner.publicKey)},
                {"certificate", certificateDer == null ? "" : java.util.Base64.getEncoder().encodeToString(certificateDer)}};
        for (String[] field : fields) {
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        return body.append("--").append(BOUNDARY).append("--\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static int nativeAdvanceHttp(long transaction, long operationId, long sequence, int expectedAction,
                                           String host, byte[] response) {
        Registration registration = Engine.lookup(transaction, Registration.class);
        if (registration == null) return FAILED;
        if (!registration.host.equals(host)) return FAILURE;
        try {
            int status = new JSONObject(new String(response, StandardCharsets.UTF_8)).getInt("status");
            if (status != SUCCESS) return status;
        } catch (JSONException | RuntimeException unreadable) {
            return FAILURE;
        }
        return step(transaction, operationId, sequence, expectedAction);
    }

    @Implementation
    protected static int nativeRestart(long transaction, long identity, long platformToken) {
        Registration registration = Engine.lookup(transaction, Registration.class);
        ShadowNativeMeshIdentity.Identity before = registration == null ? null
                : Engine.lookup(registration.identity, ShadowNativeMeshIdentity.Identity.class);
        if (registration == null) return FAILED;
        if (ShadowNativeMeshIdentity.identity(identity) == null) return IDENTITY_MISMATCH;
        synchronized (registration) {
            registration.previousKey = before == null || registration.identity == identity ? null : before.publicKey;
            registration.identity = identity;
            registration.kind = CHECKPOINT;
            registration.sequence = 1;
            registration.operation = 1 + (MeshKeys.RANDOM.nextLong() >>> 2);
            registration.cancelled = false;
        }
        return SUCCESS;
    }

    @Implementation
    protected static void nativeCancel(long transaction) {
        Registration registration = Engine.lookup(transaction, Registration.class);
        if (registration != null) registration.cancelled = true;
    }

    @Implementation
    protected static void nativeClose(long transaction) {
        Engine.remove(transaction, Registration.class);
    }
}
