/*
 * Three constructors give the four untyped fields different meanings, and each method works only
 * with the constructor whose field types it casts to. With a Context and ActionMode.Callback, it
 * adapts ActionModeCallback events to the platform callback. In that form it caches one wrapper
 * per handle in the cache list and one menu wrapper per MenuBuilder in menuMap. With a Typeface
 * and MetadataTable, it unpacks each entry's codepoint into a char array and indexes the entries
 * in a CodepointCache. The no-argument form holds the map and list read by releaseAll, collectAll
 * and snapshotItems.
 */
package emoji.support;

import actionmode.ActionModeCallback;
import actionmode.ActionModeHandle;
import actionmode.ActionModeWrapper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.M_2;

import collection.ArrayMap;

import menu.MenuBuilder;
import menu.MenuItemWrapper;
import menu.MenuWrapper;

import menucompat.MenuItemCompat;

import metadata.EntryTable;
import metadata.MetadataTable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class MetadataRepo implements ActionModeCallback {

    /**
     * Holds a Context, a HashMap or a char array, depending on the constructor.
     */
    public final Object store;

    public final Object items;

    public final Object cache;

    public Object menuMap;

    @Override
    public boolean onActionItemClicked(final ActionModeHandle actionModeHandle, final MenuItem menuItem) {
        final ActionModeWrapper actionModeWrapper = this.getActionModeWrapper(actionModeHandle);
        // Menu items are wrapped afresh on every click, unlike menus, which are cached.
        final MenuItemWrapper j = new MenuItemWrapper((Context) this.store, (MenuItemCompat) menuItem);
        return ((ActionMode.Callback) this.items).onActionItemClicked(actionModeWrapper, j);
    }

    @Override
    public boolean onPrepareActionMode(final ActionModeHandle actionModeHandle, final MenuBuilder menuBuilder) {
        final ActionModeWrapper actionModeWrapper = this.getActionModeWrapper(actionModeHandle);
        final ArrayMap arrayMap = (ArrayMap) this.menuMap;
        Object a;
        // Reusing the wrapper per MenuBuilder hands create and prepare the same Menu object for
        // one builder.
        if ((a = arrayMap.getOrDefault(menuBuilder, null)) == null) {
            a = new MenuWrapper((Context) this.store, menuBuilder);
            arrayMap.put(menuBuilder, a);
        }
        return ((ActionMode.Callback) this.items).onPrepareActionMode(actionModeWrapper, (Menu) a);
    }

    @Override
    public void onDestroyActionMode(final ActionModeHandle actionModeHandle) {
        final ActionModeWrapper actionModeWrapper = this.getActionModeWrapper(actionModeHandle);
        ((ActionMode.Callback) this.items).onDestroyActionMode(actionModeWrapper);
    }

    @Override
    public boolean onCreateActionMode(final ActionModeHandle actionModeHandle, final MenuBuilder menuBuilder) {
        final ActionModeWrapper actionModeWrapper = this.getActionModeWrapper(actionModeHandle);
        final ArrayMap arrayMap = (ArrayMap) this.menuMap;
        Object a;
        if ((a = arrayMap.getOrDefault(menuBuilder, null)) == null) {
            a = new MenuWrapper((Context) this.store, menuBuilder);
            arrayMap.put(menuBuilder, a);
        }
        return ((ActionMode.Callback) this.items).onCreateActionMode(actionModeWrapper, (Menu) a);
    }

    /**
     * menuMap stays null here, so the action-mode methods cannot be used on this form.
     */
    public MetadataRepo() {
        this.items = new ArrayList();
        this.store = new HashMap();
        this.cache = new HashMap();
    }

    public MetadataRepo(final Context context, final ActionMode.Callback callback) {
        this.store = context;
        this.items = callback;
        this.cache = new ArrayList();
        this.menuMap = new ArrayMap();
    }

    /**
     * Passes each map value through M_2.c and discards the results; collectAll does the same but
     * keeps them.
     */
    public void releaseAll() {
        for (final Object value : ((HashMap) this.store).values()) {
            M_2.c(value);
        }
    }

    /**
     * The entry count comes from field 6 of the table. Its slot holds a relative offset, so the
     * vector is found at slot plus the int stored there, and the vector's first int is the count.
     * An absent field, offset 0, means zero entries.
     */
    public MetadataRepo(final Typeface typeface, final MetadataTable table) {
        this.menuMap = typeface;
        this.items = table;
        this.cache = new CodepointCache(1024);
        int n;
        if ((n = table.getOffset(6)) != 0) {
            final int offset = n + table.offset;
            n = ((ByteBuffer) table.buffer).getInt(offset + ((ByteBuffer) table.buffer).getInt(offset));
        }
        else {
            n = 0;
        }
        // Two chars per entry make room for any codepoint, including one above U+FFFF that needs a
        // surrogate pair; for example, 3 entries give 6 chars, with entry 1 starting at index 2.
        this.store = new char[n * 2];
        int offset2;
        // The count is read a second time in the same way, to bound the loop.
        if ((offset2 = table.getOffset(6)) != 0) {
            offset2 += table.offset;
            offset2 = ((ByteBuffer) table.buffer).getInt(offset2 + ((ByteBuffer) table.buffer).getInt(offset2));
        }
        else {
            offset2 = 0;
        }
        for (int i = 0; i < offset2; ++i) {
            final SpanOptions spanOptions = new SpanOptions(this, i);
            final EntryTable table2 = spanOptions.getTable();
            int n2;
            // Field 4 of each entry is its codepoint, read as an int; an absent field yields 0.
            if ((n2 = table2.getOffset(4)) != 0) {
                n2 = ((ByteBuffer) table2.buffer).getInt(n2 + table2.offset);
            }
            else {
                n2 = 0;
            }
            Character.toChars(n2, (char[]) this.store, i * 2);
            // An entry with no length cannot be indexed, so it aborts construction. Otherwise the
            // entry is stored across its positions 0 to length-1.
            if (!(spanOptions.getLength() > 0)) {
                throw new IllegalArgumentException("invalid metadata codepoint length");
            }
            ((CodepointCache) this.cache).put(spanOptions, 0, spanOptions.getLength() - 1);
        }
    }

    /**
     * Finds the wrapper for a handle by identity with a linear scan. If there is none, it creates
     * one and appends it, so later calls with the same handle get that same wrapper; this method
     * only appends.
     */
    public ActionModeWrapper getActionModeWrapper(final ActionModeHandle actionModeHandle) {
        final ArrayList list = (ArrayList) this.cache;
        for (int size = list.size(), i = 0; i < size; ++i) {
            final ActionModeWrapper actionModeWrapper = (ActionModeWrapper) list.get(i);
            if (actionModeWrapper != null && actionModeWrapper.handle == actionModeHandle) {
                return actionModeWrapper;
            }
        }
        final ActionModeWrapper actionModeWrapper2 = new ActionModeWrapper((Context) this.store, actionModeHandle);
        list.add(actionModeWrapper2);
        return actionModeWrapper2;
    }

    public ArrayList collectAll() {
        final ArrayList list = new ArrayList();
        for (final Object value : ((HashMap) this.store).values()) {
            list.add(M_2.c(value));
        }
        return list;
    }

    public List snapshotItems() {
        Object emptyList;
        // The empty check runs without the lock; only the copy is taken under the list's monitor.
        // An empty list yields the shared immutable empty list instead of a copy.
        if (((ArrayList) this.items).isEmpty()) {
            emptyList = Collections.emptyList();
        }
        else {
            synchronized (this.items) {
                emptyList = new ArrayList((ArrayList) this.items);
            }
        }
        return (List) emptyList;
    }
}
