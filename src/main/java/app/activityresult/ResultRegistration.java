/*
 * Ties a result callback to a lifecycle. While the owner is started, the contract and callback are
 * kept in the registry's map e under the key, and on start any result stored for the key in the
 * meantime is delivered once. Stop takes the entry out of e, and destroy passes the key to the
 * registry's e method.
 */
package app.activityresult;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.evvivo.nthbekit.NthbeKitHelper;

public final class ResultRegistration implements LifecycleEventObserver {
    public final b.f_2 registry;
    public final String key;
    public final d.a_2 callback;
    public final NthbeKitHelper contract;

    public ResultRegistration(b.f_2 registry, String key, d.a_2 callback, NthbeKitHelper contract) {
        this.registry = registry;
        this.key = key;
        this.callback = callback;
        this.contract = contract;
    }

    @Override
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        if (Lifecycle.Event.ON_START.equals(event)) {
            registry.e.put(key, new d.e_2(contract, callback));
            // A pending value in f is removed before the callback runs, so it is handed over only
            // once. The check against g below still runs afterwards, so both can be delivered in
            // the same start.
            if (registry.f.containsKey(key)) {
                Object activityResult = registry.f.get(key);
                registry.f.remove(key);
                callback.a(activityResult);
            }
            ActivityResult parcelable = registry.g.getParcelable(key);
            if (parcelable != null) {
                registry.g.remove(key);
                // A raw result stored in g is parsed by the contract from the ActivityResult's b
                // and a fields before it is delivered.
                callback.a(contract.parseActivityResult(parcelable.b, parcelable.a));
            }
        } else if (Lifecycle.Event.ON_STOP.equals(event)) {
            registry.e.remove(key);
        } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
            registry.e(key);
        }
    }
}
