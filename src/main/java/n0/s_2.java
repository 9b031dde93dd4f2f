package n0;

import java.io.IOException;

/** A failed attempt: the failure (a) and whether sending had begun (b). */
public final class s_2 extends q_2 {
    public final IOException a;
    public final boolean b;

    public s_2(IOException a, boolean b) {
        this.a = a;
        this.b = b;
    }
}
