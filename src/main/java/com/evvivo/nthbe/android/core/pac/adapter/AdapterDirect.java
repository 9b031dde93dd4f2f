/*
 * Memberless Adapter that AdapterFactory returns for the name DIRECT.
 */
package com.evvivo.nthbe.android.core.pac.adapter;

public class AdapterDirect implements Adapter {
}
