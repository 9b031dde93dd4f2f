package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import java.util.HashMap;

/**
 * Cipher name to the name of the ICrypt class that implements it.
 */
public class CipherMap extends HashMap<String, String> {
}
