package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeVpnService;

import java.util.function.BooleanSupplier;

/** Supplies the VPN service's network state check. */
public final class VpnActiveCheck implements BooleanSupplier {
    @Override
    public boolean getAsBoolean() {
        // The value comes from a static check on the service class, not from this instance.
        return NthbeNativeVpnService.networkDown();
    }
}
