/*
 * Wraps a SessionErrorCallback as a NativeCallbacks object, holding it in one final field.
 */
package app.account;

import app.callbacks.SessionErrorCallback;

import com.evvivo.nthbekit.NativeCallbacks;

public final class ServicesHolder implements NativeCallbacks {
    public final SessionErrorCallback services;

    public ServicesHolder(SessionErrorCallback services) {
        this.services = services;
    }
}
