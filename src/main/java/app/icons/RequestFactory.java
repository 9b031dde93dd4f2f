package app.icons;

import com.evvivo.nthbekit.NativeVersionClient;

/** Prepares a version-client request over the given transport. */
public interface RequestFactory {
    /**
     * Implementations may name the two arrays differently; they are passed on in this order.
     */
    NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] expected, String[] available);
}
