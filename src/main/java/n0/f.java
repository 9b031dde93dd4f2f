package n0;

/**
 * A recovery Seed: the address (b) and port (c) that stand in for the service host, and the name
 * (e) that resolves to that address on the Seed route.
 */
public final class f {
    public final String b;
    public final int c;
    public final String e;

    public f(String b, int c, String e) {
        this.b = b;
        this.c = c;
        this.e = e;
    }

    String id() {
        return b + ":" + c;
    }
}
