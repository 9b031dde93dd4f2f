/*
 * Loads entry data in two hops. A run with action 0 treats data as a Context, loads a sorted map
 * from it, and posts a new instance with action 1 carrying that map to the owner's main handler.
 * Any other action treats data as the map: it merges the map into the owner's cache, marks the
 * cache loaded, adds rows to the list, hides the status view and runs the callback.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.content.Context;
import android.widget.TextView;

import com.evvivo.nthbe.android.R;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class DataLoadRunnable implements Runnable {
    public final List list;
    public final int action;
    public final Object data;
    public final Set keys;
    public final ConnectionsActivity owner;
    public final Runnable callback;
    public final TextView statusView;

    public DataLoadRunnable(ConnectionsActivity connectionsActivity, Object obj, List list, Set set, TextView textView, Runnable runnable, int action) {
        this.action = action;
        this.owner = connectionsActivity;
        this.data = obj;
        this.list = list;
        this.keys = set;
        this.statusView = textView;
        this.callback = runnable;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Loads in the background, then hands the result to the main thread
                TreeMap map = ConnectionsActivity.loadEntries((Context) this.data);
                this.owner.mainHandler.post(new DataLoadRunnable(this.owner, map, this.list, this.keys, this.statusView, this.callback, 1));
                return;
            default:
                Map loaded = (Map) this.data;
                this.owner.loadedEntries.putAll(loaded);
                this.owner.entriesLoaded = true;
                for (Map.Entry entry : (Set<Map.Entry>) loaded.entrySet()) {
                    // Each map value must be an array of at least three items. A row is value[0],
                    // the key, value[1], value[2].
                    this.list.add(new Object[]{((Object[]) entry.getValue())[0], entry.getKey(), ((Object[]) entry.getValue())[1], ((Object[]) entry.getValue())[2]});
                }
                // Keys missing from the map still get a row, with the key in both name slots, no
                // third item and the not-installed text.
                for (String key : (Set<String>) this.keys) {
                    if (!loaded.containsKey(key)) {
                        this.list.add(new Object[]{key, key, null, this.owner.text(R.string.app_not_installed)});
                    }
                }
                this.statusView.setVisibility(8);
                this.callback.run();
        }
    }
}
