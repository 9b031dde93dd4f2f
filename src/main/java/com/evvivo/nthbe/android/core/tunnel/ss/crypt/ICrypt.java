/*
 * Contract for the ciphers the factory builds: key bytes, key and IV sizes, and encrypt/decrypt in
 * array, offset and stream forms. The offset forms return the count of bytes written, and the
 * tunnel calls them with one array as both input and output.
 */
package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import java.io.ByteArrayOutputStream;

public interface ICrypt {

    byte[] getKeyByte();

    int getKeyLength();

    int getIVLength();

    int encrypt(byte[] plaintext, int uOff, int length, byte[] ciphertext, int cOff);

    byte[] encrypt(byte[] plaintext);

    void encrypt(byte[] plaintext, int p, ByteArrayOutputStream out);

    void encrypt(byte[] plaintext, ByteArrayOutputStream out);

    int decrypt(byte[] ciphertext, int uOff, int length, byte[] plaintext, int pOff);

    byte[] decrypt(byte[] ciphertext);

    void decrypt(byte[] ciphertext, int p, ByteArrayOutputStream out);

    void decrypt(byte[] ciphertext, ByteArrayOutputStream out);

}
