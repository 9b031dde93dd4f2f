/*
 * Copies the key bytes at construction and pairs them with a key version.
 */
package com.evvivo.nthbekit;

public final class KeyMaterial {
    public final byte[] bytes; public final int keyVersion;
    public KeyMaterial(byte[] bytes, int keyVersion) { this.bytes = bytes.clone(); this.keyVersion = keyVersion; }
}
