package app.icons;

import java.util.function.Function;

/** Creates a fresh pair of longs for any key. */
public final class LongPairFactory implements Function<String, long[]> {
    public final int kind;

    public LongPairFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public long[] apply(String value) {
        // Both kinds give a new zeroed pair; the key is ignored.
        return switch (kind) {
            case 0 -> new long[2];
            default -> new long[2];
        };
    }
}
