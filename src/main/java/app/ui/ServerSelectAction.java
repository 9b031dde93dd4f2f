package app.ui;

import java.util.function.Consumer;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;

/**
 * Marks a picked line as the chosen one in the state's line index before the request for it
 * runs: the index keeps its entries and current line, and its choice becomes id (0 = automatic).
 */
public final class ServerSelectAction implements Consumer {
    public final EntryList index;
    public final long id;

    public ServerSelectAction(EntryList index, long id) {
        this.index = index;
        this.id = id;
    }

    @Override
    public void accept(Object value) {
        ((AppState) value).entryList = new EntryList(index.entries, id, index.revision);
    }
}
