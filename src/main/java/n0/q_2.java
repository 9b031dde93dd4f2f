package n0;

/** The outcome of one attempt on one route: a response (t_2) or a network failure (s_2). */
public abstract class q_2 {
}
