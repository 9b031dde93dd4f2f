/*
 * Returns the emoji consistency set from NthbeKitHelper, typed as a set of int arrays.
 */
package emoji.support;

import com.evvivo.nthbekit.NthbeKitHelper;

import java.util.Set;

public abstract class EmptySets {
    public static Set<int[]> emptyIntArraySet() {
        return NthbeKitHelper.getEmojiConsistencySet();
    }
}
