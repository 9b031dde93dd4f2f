/*
 * Callback interface that receives a native event as a context string, an event code and a value.
 */
package com.evvivo.nthbekit;

public interface NativeEventListener {
	void onEvent(String context, int event,
				 long value);
}
