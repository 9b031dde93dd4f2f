package G;

import android.os.Handler;

/**
 * Stand-in for the payment SDK's pay task (a billing service, not rebuilt): it answers unpaid.
 * kind 1 is the app-payment call: it is given the order and the screen's handler, which gets the
 * answer as message 1 (the screen's SDK_PAY_FLAG) with the result text.
 */
public class r_2 implements Runnable {

    /** The SDK's "user cancelled / not paid" result status. */
    public static final String RESULT_UNPAID = "6001";

    private final int kind;
    private final String order;
    private final Handler receiver;
    public volatile String result;

    public r_2(int kind, String order, Handler receiver) {
        this.kind = kind;
        this.order = order;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        result = RESULT_UNPAID;
        receiver.obtainMessage(1, result).sendToTarget();
    }
}
