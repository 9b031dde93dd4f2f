/*
 * Launches a registered request. It looks the key up in the registry's map b, records the key in
 * the registry's collection d, then passes the Integer it found, the contract and the input to the
 * registry's b method.
 */
package app.activityresult;

import com.evvivo.nthbekit.NthbeKitHelper;

import java.util.HashMap;

public final class ResultLauncher extends NthbeKitHelper {
    public final b.f_2 registry;
    public final String key;
    public final NthbeKitHelper contract;

    public ResultLauncher(b.f_2 activityResultRegistry, String str, NthbeKitHelper activityResultContract) {
        this.registry = activityResultRegistry;
        this.key = str;
        this.contract = activityResultContract;
    }

    @Override
    public final void launch2(Object obj) {
        HashMap hashMap = this.registry.b;
        Integer num = (Integer) hashMap.get(this.key);
        NthbeKitHelper activityResultContract = this.contract;
        if (num != null) {
            // The key goes into d before the call and comes back out if the call throws, so a
            // failed launch leaves d as it was. The exception is rethrown unchanged.
            this.registry.d.add(this.key);
            try {
                this.registry.b(num, activityResultContract, obj);
                return;
            } catch (Exception e) {
                this.registry.d.remove(this.key);
                throw e;
            }
        }
        // A null lookup means the key was never put in map b, so the launch is refused.
        throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + activityResultContract + " and input " + obj + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
    }
}
