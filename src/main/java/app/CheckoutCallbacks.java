package app;

import app.dispatch.RefreshListener;

import com.evvivo.nthbekit.CheckoutListener;

/**
 * The checkout watch's listener: host holds the view model that NativeCheckoutWatch refreshes
 * when the plan changed after a checkout.
 */
public final class CheckoutCallbacks implements CheckoutListener {
    public final RefreshListener host;

    public CheckoutCallbacks(RefreshListener host) {
        this.host = host;
    }
}
