/*
 * Holds the registry and key of one registration, keeping only these two of its three constructor
 * arguments.
 */
package app.activityresult;

import com.evvivo.nthbekit.NthbeKitHelper;

public final class ResultUnregistration extends NthbeKitHelper {
    public final b.f_2 registry;
    public final String key;

    public ResultUnregistration(b.f_2 activityResultRegistry, String str, NthbeKitHelper activityResultContract) {
        this.registry = activityResultRegistry;
        this.key = str;
    }
}
