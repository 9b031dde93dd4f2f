/*
 * A LinkedHashMap that drops its eldest entry whenever an insert takes it past 256 entries. Eldest
 * means least recently used or first inserted, depending on accessOrder.
 */
package com.evvivo.nthbekit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruCache2 extends LinkedHashMap {
    public LruCache2(int capacity, float loadFactor, boolean accessOrder) {
        super(capacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        return size() > 256;
    }
}
