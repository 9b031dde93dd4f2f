package tasks;

import app.account.AccountCore;

import com.evvivo.nthbekit.NativeVersionClient;

/**
 * A step run on the account's executor (kind 3, from NthbeNativeVpnService): when a tunnel
 * starts, and when the line's node is well again, the line request still in flight is cancelled;
 * a refresh queued after this step runs on.
 */
public final class FrameRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public FrameRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        AccountCore account = (AccountCore) target;
        NativeVersionClient.Request request = account.activeRequest.getAndSet(null);
        if (request != null) {
            request.cancel();
        }
    }
}
