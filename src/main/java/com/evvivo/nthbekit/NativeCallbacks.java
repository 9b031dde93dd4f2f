package com.evvivo.nthbekit;

/** The app's services as the account of a NativeCheckoutWatch. */
public interface NativeCallbacks extends CheckoutAccount {
}
