package app.ui;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;

import java.util.List;
import java.util.function.Consumer;

/**
 * Replaces AppState.entryList with the given list's entries and revision, stamped with startTime in
 * place of the list's own time.
 */
public final class ServerSelectAction implements Consumer {
    public final EntryList range;
    public final long startTime;

    public ServerSelectAction(EntryList range, long startTime) {
        this.range = range;
        this.startTime = startTime;
    }

    @Override
    public final void accept(Object value) {
        // current is never read.
        EntryList current = EntryList.EMPTY;
        EntryList selection = this.range;
        AppState state = (AppState) value;
        List pageList = selection.entries;
        long next = selection.revision;
        state.entryList = new EntryList(pageList, startTime, next);
    }
}
