/*
 * Maps a map entry whose value is a long array to element 1 of that array; a shorter array throws.
 */
package app.ui;

import java.util.Map;
import java.util.function.ToLongFunction;

public final class EntryValueLongFunction implements ToLongFunction {
    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object obj) {
        return ((long[]) ((Map.Entry) obj).getValue())[1];
    }
}
