package n0;

/** The two recovery ladders: Seeds reached by name (with SNI), and emergency Seeds without SNI. */
public enum p_2 {
    STANDARD,
    EMERGENCY
}
