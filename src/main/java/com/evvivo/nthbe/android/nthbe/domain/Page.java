package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable page of results: the items copied into an unmodifiable list, a total count, and
 * whether more follow. items must not be null.
 */
public final class Page {
    public final List items;
    public final int total;
    public final boolean hasMore;

    public Page(ArrayList items, int total, boolean hasMore) {
        this.items = Collections.unmodifiableList(new ArrayList(items));
        this.total = total;
        this.hasMore = hasMore;
    }
}
