package G;

/**
 * Stand-in for the payment SDK's pay task (a billing service, not rebuilt): it answers unpaid.
 * kind 1 is the app-payment call; the first commit hands it neither the order nor a receiver, so
 * the unpaid answer stays here.
 */
public class r_2 implements Runnable {

    /** The SDK's "user cancelled / not paid" result status. */
    public static final String RESULT_UNPAID = "6001";

    private final int kind;
    public volatile String result;

    public r_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        result = RESULT_UNPAID;
    }
}
