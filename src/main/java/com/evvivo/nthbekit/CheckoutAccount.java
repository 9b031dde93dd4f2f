package com.evvivo.nthbekit;

/** The account side that a NativeCheckoutWatch reads the selection and the plan through. */
public interface CheckoutAccount {
}
