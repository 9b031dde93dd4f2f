/*
 * Memberless Adapter that AdapterFactory returns for the name REJECT.
 */
package com.evvivo.nthbe.android.core.pac.adapter;

public class AdapterReject implements Adapter {
}
