/*
 * Memberless Adapter that AdapterFactory returns for the name SOCKS5.
 */
package com.evvivo.nthbe.android.core.pac.adapter;

public class AdapterSocks5 implements Adapter {
}
