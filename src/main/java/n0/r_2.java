package n0;

import okhttp3.Call;
import okhttp3.EventListener;

/** Notes (b) when an attempt began to send its request, so a protected request is not replayed. */
public final class r_2 extends EventListener {
    public volatile boolean b;

    @Override
    public void requestHeadersStart(Call call) {
        b = true;
    }
}
