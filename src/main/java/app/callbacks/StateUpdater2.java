/*
 * Consumer that writes a mesh snapshot and an optional routed app list into an AppState. Kind 0
 * reads value as a String for lastMessage. Any other kind reads value as an EntryList selection
 * and also clears synced.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.List;
import java.util.function.Consumer;

public final class StateUpdater2 implements Consumer {
    public final DownloadState state;
    public final List items;
    public final Object value;
    public final int kind;
    public StateUpdater2(DownloadState s, List i, Object o, int a) {
        kind=a;
        state=s;
        items=i;
        value=o;
    }
    @Override
    public void accept(Object o) {
        switch (kind){
            case 0 -> {
                AppState appState=(AppState)o;
                // The snapshot is applied unconditionally; only items and value are skipped when
                // null, which leaves the earlier list or message in place.
                appState.setPlatform(state);
                List list=items;
                if(list!=null){
                    appState.setRoutedApps(list);
                }
                String message=(String)value;
                if(message!=null){
                    appState.lastMessage=message;
                }
            }
            default -> {
                AppState state=(AppState)o;
                state.setPlatform(this.state);
                List list=items;
                if(list!=null){
                    state.setRoutedApps(list);
                }
                EntryList selection=(EntryList)value;
                if(selection!=null){
                    state.entryList=selection;
                }
                // synced is cleared in this branch whether or not a selection was supplied.
                state.synced=false;
            }
        }
    }
}
