// Stand-in for the native side of com.evvivo.nthbekit.NativeMeshSession (library nthbekit_jni,
// not in the tree): an authenticated key exchange between two Mesh nodes over their static P-256
// keys. The initiator sends {1, nonce}; the responder answers {2, nonce, tag}; the initiator
// checks the tag and answers {3, tag}; both then hold direction keys from ECDH, the nonces and
// the node ids, and encrypt with AES-GCM under a counter nonce. A wrong key or node id fails the
// tag check (null). States: 0 initialized, 1 handshaking, 2 keys ready, 3 peer authenticated.
package com.evvivo.nthbekit.engine;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvivo.nthbekit.NativeMeshSession", isInAndroidSdk = false)
public class ShadowNativeMeshSession {
    static final int INITIALIZED = 0, HANDSHAKING = 1, KEYS_READY = 2, AUTHENTICATED = 3;

    static final class Session {
        final boolean initiator;
        final String localId;
        final String remoteId;
        final ShadowNativeMeshIdentity.Identity identity;
        final byte[] peer;
        int state = INITIALIZED;
        byte[] ownNonce;
        byte[] sendKey;
        byte[] receiveKey;
        byte[] confirmKey;
        long sent;

        Session(boolean initiator, String localId, String remoteId, ShadowNativeMeshIdentity.Identity identity,
                byte[] peer) {
            this.initiator = initiator;
            this.localId = localId;
            this.remoteId = remoteId;
            this.identity = identity;
            this.peer = peer.clone();
        }

        private boolean keys(byte[] initiatorNonce, byte[] responderNonce) {
            byte[] secret = identity.agree(peer);
            if (secret == null) return false;
            String first = initiator ? localId : remoteId;
            String second = initiator ? remoteId : localId;
            byte[][] context = {initiatorNonce, responderNonce, MeshKeys.utf8(first), MeshKeys.utf8("\0"), MeshKeys.utf8(second)};
            byte[] toResponder = MeshKeys.derive(secret, "initiator to responder", context);
            byte[] toInitiator = MeshKeys.derive(secret, "responder to initiator", context);
            sendKey = initiator ? toResponder : toInitiator;
            receiveKey = initiator ? toInitiator : toResponder;
            confirmKey = MeshKeys.derive(secret, "confirm", context);
            return true;
        }

        byte[] exchange(int operation, byte[] input) {
            switch (operation) {
                case 0:
                    if (!initiator || state != INITIALIZED) return null;
                    ownNonce = MeshKeys.random(16);
                    state = HANDSHAKING;
                    return concat(new byte[] {1}, ownNonce);
                case 1:
                    return process(input);
                case 2:
                    return state == AUTHENTICATED || (state == KEYS_READY && initiator) ? encrypt(input) : null;
                case 3:
                    return state >= KEYS_READY ? decrypt(input) : null;
                default:
                    return null;
            }
        }

        private byte[] process(byte[] message) {
            if (message == null || message.length == 0) return null;
            if (!initiator && state == INITIALIZED && message[0] == 1 && message.length == 17) {
                ownNonce = MeshKeys.random(16);
                if (!keys(Arrays.copyOfRange(message, 1, 17), ownNonce)) return null;
                state = KEYS_READY;
                return concat(new byte[] {2}, ownNonce, MeshKeys.hmac(confirmKey, MeshKeys.utf8("responder")));
            }
            if (initiator && state == HANDSHAKING && message[0] == 2 && message.length == 49) {
                if (!keys(ownNonce, Arrays.copyOfRange(message, 1, 17))) return null;
                if (!Arrays.equals(Arrays.copyOfRange(message, 17, 49), MeshKeys.hmac(confirmKey, MeshKeys.utf8("responder")))) {
                    return null;
                }
                state = AUTHENTICATED;
                return concat(new byte[] {3}, MeshKeys.hmac(confirmKey, MeshKeys.utf8("initiator")));
            }
            if (!initiator && state == KEYS_READY && message[0] == 3 && message.length == 33) {
                if (!Arrays.equals(Arrays.copyOfRange(message, 1, 33), MeshKeys.hmac(confirmKey, MeshKeys.utf8("initiator")))) {
                    return null;
                }
                state = AUTHENTICATED;
                return new byte[0];
            }
            return null;
        }

        byte[] encrypt(byte[] plaintext) {
            if (plaintext == null) return null;
            byte[] nonce = ByteBuffer.allocate(12).putInt(initiator ? 1 : 2).putLong(++sent).array();
            return MeshKeys.seal(sendKey, nonce, plaintext, null);
        }

        byte[] decrypt(byte[] box) {
            return MeshKeys.open(receiveKey, box, null);
        }
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] part : parts) buffer.put(part);
        return buffer.array();
    }

    static long create(int role, String localId, String remoteId, ShadowNativeMeshIdentity.Identity identity,
                       byte[] peerPublicKey) {
        if ((role != 0 && role != 1) || localId == null || localId.isEmpty() || remoteId == null
                || remoteId.isEmpty() || localId.equals(remoteId) || !MeshKeys.validPublic(peerPublicKey)) return 0;
        return Engine.register(new Session(role == 0, localId, remoteId, identity, peerPublicKey));
    }

    static Session session(long token) {
        return Engine.lookup(token, Session.class);
    }

    @Implementation
    protected static byte[] nativeGenerate() {
        return MeshKeys.generate();
    }

    @Implementation
    protected static byte[] nativePublicKey(byte[] privateKey) {
        return MeshKeys.validPrivate(privateKey) ? MeshKeys.publicKey(privateKey) : null;
    }

    @Implementation
    protected static long nativeCreate(int role, String localId, String remoteId, byte[] privateKey,
                                       byte[] peerPublicKey) {
        if (!MeshKeys.validPrivate(privateKey)) return 0;
        return create(role, localId, remoteId, new ShadowNativeMeshIdentity.Identity(privateKey.clone()), peerPublicKey);
    }

    @Implementation
    protected static byte[] nativeExchange(long token, int operation, byte[] input) {
        Session session = session(token);
        if (session == null) return null;
        synchronized (session) {
            return session.exchange(operation, input);
        }
    }

    @Implementation
    protected static int nativeState(long token) {
        Session session = session(token);
        return session == null ? 4 : session.state;
    }

    @Implementation
    protected static void nativeClose(long token) {
        Engine.remove(token, Session.class);
    }
}
