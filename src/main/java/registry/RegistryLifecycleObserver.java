/*
 * Ties one ResultRegistry key to a lifecycle. While the owner is started, the key's contract and
 * callback sit in the registry's entries, and any pending or saved result already held for the key
 * is handed to the callback. Stopping removes the entry, and destroying unregisters the key.
 */
package registry;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import activity.ResultRegistry;
import com.evvivo.nthbekit.TextJoiner;

public final class RegistryLifecycleObserver implements LifecycleEventObserver {
   public final ResultRegistry registry;
   public final String key;
   public final ActivityResultListener callback;
   public final TextJoiner contract;

   public RegistryLifecycleObserver(ResultRegistry registry, String key, ActivityResultListener callback, TextJoiner contract) {
      this.registry = registry;
      this.key = key;
      this.callback = callback;
      this.contract = contract;
   }

   @Override
   public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
      if (Lifecycle.Event.ON_START.equals(event)) {
         this.registry.entries.put(
            this.key,
            new RegistryEntry(this.contract, this.callback)
         );
         // The pending result is removed before the callback runs, so it is delivered only once,
         // even if the callback throws.
         if (this.registry.pendingResults.containsKey(this.key)) {
            Object pendingResult = this.registry.pendingResults.get(this.key);
            this.registry.pendingResults.remove(this.key);
            this.callback.onActivityResult(pendingResult);
         }

         // Saved results stay raw until now and are parsed with this contract, and the bundle
         // entry is removed before delivery.
         ActivityResult savedResult = (ActivityResult) this.registry.savedResults.getParcelable(this.key);
         if (savedResult != null) {
            this.registry.savedResults.remove(this.key);
            this.callback.onActivityResult(this.contract.parseResult(savedResult.b, savedResult.a));
         }
      } else if (Lifecycle.Event.ON_STOP.equals(event)) {
         this.registry.entries.remove(this.key);
      } else if (Lifecycle.Event.ON_DESTROY.equals(event)) {
         this.registry.unregister(this.key);
      }
   }
}
