package app.icons;

import com.evvivo.nthbekit.NativeTun;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/** Caches rule texts for one tunnel and policy generation; the cache is cleared
    when either changes. */
public final class CaptureRuleTextCache {
    public final HashMap<Long, String> ruleTextCache = new HashMap<>();
    public long generation;
    public WeakReference<NativeTun> tunnelRef = new WeakReference<>(null);

    public synchronized String loadRuleText(NativeTun tun, long policyGeneration, long ruleIndex, CaptureRuleTextLoader loader) {
        // A generation of 0 or less, or a negative index, returns "" without caching.
        if (policyGeneration <= 0L || ruleIndex < 0L) return "";
        // Tunnels are compared by identity. A collected tunnel also clears the cache.
        if (tunnelRef.get() != tun || policyGeneration != generation) {
            ruleTextCache.clear();
            tunnelRef = new WeakReference<>(tun);
            generation = policyGeneration;
        }
        String cached = ruleTextCache.get(ruleIndex);
        if (cached != null) return cached;
        String fetched = loader.apply(ruleIndex);
        // Null texts are not cached, so they are fetched again next time.
        if (fetched == null) return "";
        // At most 4096 texts are kept; beyond that they are fetched on every call.
        if (ruleTextCache.size() < 4096) ruleTextCache.put(ruleIndex, fetched);
        return fetched;
    }
}
