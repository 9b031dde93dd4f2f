/*
 * Memberless Adapter that AdapterFactory returns for the name SHADOWSOCKS.
 */
package com.evvivo.nthbe.android.core.pac.adapter;

public class AdapterShadowsocks implements Adapter {
}
