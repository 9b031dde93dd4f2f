package n0;

/** An answered attempt: HTTP status (a) and body text (b). */
public final class t_2 extends q_2 {
    public final int a;
    public final String b;

    public t_2(int a, String b) {
        this.a = a;
        this.b = b;
    }
}
