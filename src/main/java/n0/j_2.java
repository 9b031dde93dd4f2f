package n0;

import java.io.IOException;

/** A failure of the emergency transport, with whether the request had started to be sent (c). */
public final class j_2 extends IOException {
    public final boolean c;

    public j_2(String message, Throwable cause, boolean c) {
        super(message, cause);
        this.c = c;
    }
}
