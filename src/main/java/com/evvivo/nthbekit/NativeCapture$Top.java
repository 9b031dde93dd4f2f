package com.evvivo.nthbekit;

import java.nio.charset.StandardCharsets;

/**
 * One copied top-talker entry.
 */
public final class NativeCapture$Top {
    public final int ownerUid;
    public final String name;
    public final long connections;
    public final long uploadBytes;
    public final long downloadBytes;

    private NativeCapture$Top(int ownerUid, byte[] owner, long connections,
                long uploadBytes, long downloadBytes) {
        this.ownerUid = ownerUid;
        // Owner bytes are decoded as UTF-8; malformed sequences become replacement characters.
        this.name = new String(owner, StandardCharsets.UTF_8);
        this.connections = connections;
        this.uploadBytes = uploadBytes;
        this.downloadBytes = downloadBytes;
    }
}
