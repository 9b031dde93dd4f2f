/*
 * Returns element 1 of a map entry's long[] value; arrays shorter than two throw.
 */
package app.ui;

import java.util.Map;
import java.util.function.ToLongFunction;

public final class EntryValueExtractor implements ToLongFunction {
    @Override
    public final long applyAsLong(Object obj) {
        return ((long[]) ((Map.Entry) obj).getValue())[1];
    }
}
