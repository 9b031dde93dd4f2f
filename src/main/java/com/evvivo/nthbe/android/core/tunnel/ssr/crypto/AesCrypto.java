/*
 * Holds separate encrypt and decrypt IV arrays for subclasses to use.
 */
package com.evvivo.nthbe.android.core.tunnel.ssr.crypto;

public class AesCrypto
{
    protected byte[] _encryptIV;
    protected byte[] _decryptIV;
}
