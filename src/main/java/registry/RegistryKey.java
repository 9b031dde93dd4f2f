/*
 * Holds a ResultRegistry and the string key it was created under, as a TextJoiner subtype.
 */
package registry;

import activity.ResultRegistry;
import com.evvivo.nthbekit.TextJoiner;

public final class RegistryKey extends TextJoiner {
   public final ResultRegistry registry;
   public final String key;

   public RegistryKey(ResultRegistry registry, String key, TextJoiner contract) {
      this.registry = registry;
      this.key = key;
   }
}
