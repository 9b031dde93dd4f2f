/*
 * Empty marker interface implemented by the adapter classes that AdapterFactory returns.
 */
package com.evvivo.nthbe.android.core.pac.adapter;

public interface Adapter {
}
