package n0;

import java.util.List;

/** An accepted bootstrap manifest: the Seeds of each ladder and when it stops being valid. */
public final class a_2 {
    public final List<f> a;
    public final List<f> b;
    public final long c;

    public a_2(List<f> a, List<f> b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
