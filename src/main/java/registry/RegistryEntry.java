/*
 * An immutable pair of a contract and the listener that receives results for it, both set once at
 * construction.
 */
package registry;

import com.evvivo.nthbekit.TextJoiner;

public final class RegistryEntry {
   public final TextJoiner contract;
   public final ActivityResultListener callback;

   public RegistryEntry(TextJoiner contract, ActivityResultListener callback) {
      this.callback = callback;
      this.contract = contract;
   }
}
