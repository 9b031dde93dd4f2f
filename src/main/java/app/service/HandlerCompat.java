/*
 * Calls Handler.createAsync, which exists only from API 28, so callers check first.
 */
package app.service;

import android.os.Handler;
import android.os.Looper;

public abstract class HandlerCompat {
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
