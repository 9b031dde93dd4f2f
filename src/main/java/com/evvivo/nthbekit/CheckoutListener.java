package com.evvivo.nthbekit;

/** What a NativeCheckoutWatch tells when the plan changed after a checkout. */
public interface CheckoutListener {
}
