/*
 * Loads the app list in two steps and turns it into display rows. With action 0 it calls
 * MainScreen.loadAppsMap on the source context, then posts a copy of itself with action 1,
 * carrying the resulting map. Any other action treats the source as that map: it merges the map
 * into the owner's loadedApps, marks appsLoaded, appends rows, hides the loading view and runs the
 * completion callback.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.evvivo.nthbe.android.R;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ListLoadTask
implements Runnable {
    public final int action;
    public final MainScreen owner;
    public final Object source;
    public final List entries;
    public final Set keys;
    public final TextView loadingView;
    public final Runnable onDone;

    public ListLoadTask(MainScreen owner, 
            Object source,
            List entrieskey, 
            Set set, 
            TextView textView, 
            Runnable runnable, 
            int action) {
        this.action = action;
        this.owner = owner;
        this.source = source;
        this.entries = entrieskey;
        this.keys = set;
        this.loadingView = textView;
        this.onDone = runnable;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                TreeMap treeMap = MainScreen.loadAppsMap((Context)this.source);
                Handler handler = this.owner.mainHandler;
                // Posting to the owner's mainHandler makes the second step run on that handler's
                // thread.
                handler.post(new ListLoadTask(this.owner, treeMap, this.entries, this.keys, this.loadingView, this.onDone, 1));
                return;
            }
            default: 
        }
        Map map = (Map)this.source;
        MainScreen mainScreen = this.owner;
        mainScreen.loadedApps.putAll(map);
        mainScreen.appsLoaded = true;
        for (Object element : map.entrySet()) {
            Map.Entry entry = (Map.Entry)element;
            // Each map value must be an Object[] of at least three items; the row becomes
            // value[0], key, value[1], value[2].
            this.entries.add(new Object[]{((Object[])entry.getValue())[0], entry.getKey(), ((Object[])entry.getValue())[1], ((Object[])entry.getValue())[2]});
        }
        for (String key : (Set<String>)this.keys) {
            if (map.containsKey(key)) continue;
            // A key missing from the map still gets a row, with the key in both of the first two
            // slots, null in the third and the not-installed text in the fourth.
            this.entries.add(new Object[]{key, key, null, mainScreen.text(R.string.app_not_installed)});
        }
        // 8 is View.GONE, so the loading text no longer takes space.
        this.loadingView.setVisibility(8);
        this.onDone.run();
    }
}
