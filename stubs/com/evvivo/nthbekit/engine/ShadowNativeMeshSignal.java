// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshSignal (library nthbekit_jni, not
// in the tree): a signal payload is sealed with AES-GCM under a key from the ECDH of the local
// identity and the peer's public key, bound to the sender and receiver node ids, so only that
// peer opens it. The exchange calls (no Java wrapper) keep a transaction and hand back Steps.
package com.evvivo.nthbekit.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshSignal", isInAndroidSdk = false)
public class ShadowNativeMeshSignal {
    static final int ACK = 1, SEND = 2, START_PATH = 4, ACTIVE = 8;

    static final class Exchange {
        final long identity;
        final byte[] peer;
        final String localId;
        final String remoteId;
        final String transactionId;
        boolean active;

        Exchange(long identity, byte[] peer, String localId, String remoteId, String transactionId) {
            this.identity = identity;
            this.peer = peer.clone();
            this.localId = localId;
            this.remoteId = remoteId;
            this.transactionId = transactionId;
        }
    }

    private static byte[] key(ShadowNativeMeshIdentity.Identity identity, byte[] peer) {
        byte[] secret = identity.agree(peer);
        return secret == null ? null : MeshKeys.derive(secret, "signal");
    }

    @Implementation
    protected static byte[] nativeCrypt(long controlToken, byte[] remotePublicKey, String localNodeId,
                                        String remoteNodeId, byte[] payload, boolean authenticated) {
        ShadowNativeMeshIdentity.Identity identity = ShadowNativeMeshIdentity.identity(controlToken);
        if (identity == null || !MeshKeys.validPublic(remotePublicKey)) return null;
        byte[] key = key(identity, remotePublicKey);
        if (key == null) return null;
        if (authenticated) {
            return MeshKeys.open(key, payload, MeshKeys.utf8(remoteNodeId + "\0" + localNodeId));
        }
        return MeshKeys.seal(key, MeshKeys.random(12), payload, MeshKeys.utf8(localNodeId + "\0" + remoteNodeId));
    }

    @Implementation
    protected static long nativeCreateExchange(long controlToken, byte[] remotePublicKey, String localNodeId,
                                               String remoteNodeId, String transactionId, int role, int hopLimit,
                                               int maxRelayInbandBytes) {
        if (ShadowNativeMeshIdentity.identity(controlToken) == null || !MeshKeys.validPublic(remotePublicKey)
                || transactionId == null || hopLimit < 0) return 0;
        return Engine.register(new Exchange(controlToken, remotePublicKey, localNodeId, remoteNodeId, transactionId));
    }

    /** Inbound: opens the payload and acknowledges it; outbound: seals it to be sent. */
    @Implementation
    protected static Object nativeExchange(long handle, long controlToken, String signalType, byte[] payload,
                                           byte[] remoteAddress, int remotePort, boolean inbound) {
        Exchange exchange = Engine.lookup(handle, Exchange.class);
        if (exchange == null || payload == null) return null;
        byte[] output = nativeCrypt(controlToken, exchange.peer, exchange.localId, exchange.remoteId, payload, inbound);
        if (output == null) return null;
        int actions = inbound ? ACK | (exchange.active ? 0 : START_PATH) : SEND;
        if (inbound) exchange.active = true;
        if (exchange.active) actions |= ACTIVE;
        return Engine.newObject("NativeMeshSignal$Step",
                new Class<?>[] {int.class, byte[].class, String.class, String.class, byte[].class, int.class},
                actions, output, signalType, exchange.transactionId, remoteAddress, remotePort);
    }

    @Implementation
    protected static void nativeResetExchange(long handle) {
        Exchange exchange = Engine.lookup(handle, Exchange.class);
        if (exchange != null) exchange.active = false;
    }

    @Implementation
    protected static void nativeCloseExchange(long handle) {
        Engine.remove(handle, Exchange.class);
    }
}
