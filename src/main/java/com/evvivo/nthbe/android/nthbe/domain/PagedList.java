package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items with a count and whether there are more.
 */
public final class PagedList<T> {
    /**
     * The given list is kept as is, not copied, so changes to it through the caller show here.
     */
    @NonNull
    public final List<T> items;
    /**
     * The count is stored as given and is not checked against the number of items.
     */
    public final int count;
    public final boolean hasMore;

    public PagedList(@NonNull ArrayList<T> items, final int count, final boolean hasMore) {
        this.items = items;
        this.count = count;
        this.hasMore = hasMore;
    }
}
