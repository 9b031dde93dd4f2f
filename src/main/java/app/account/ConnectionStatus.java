/*
 * Holds process-wide connection state in static fields guarded by the class lock. setState records
 * a new state and reconnect flag and forwards real changes to the listener's MeshService target
 * and its MainViewModel. bindListener stores a listener and hands a recent pending message to its
 * MainViewModel. Listener and view model calls run after the lock is released.
 */
package app.account;

import app.vpn.task.DispatchTask;
import app.callbacks.MainViewModel;
import app.dispatch.RefreshListener;
import mesh.MeshService;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;

public abstract class ConnectionStatus {

    public static ConnectionState state = ConnectionState.STOPPED;
    public static boolean autoReconnect;
    public static boolean stateChanged;
    public static int retryCount = 0;
    public static boolean active;
    public static RefreshListener listener;
    public static RefreshListener boundListener;
    public static String pendingMessage;
    public static long timestamp;

    public static void setState(ConnectionState value, Boolean reconnect, boolean notify) {
        RefreshListener callback;
        synchronized (ConnectionStatus.class) {
            boolean resolvedReconnect = reconnect != null ? reconnect : autoReconnect;
            // active survives only while the state is RUNNING with reconnect on. Any other state
            // or flag clears it.
            active = active && value == ConnectionState.RUNNING && resolvedReconnect;
            // Entering CONNECTING or RUNNING while not active resets the retry count.
            if (!active && (value == ConnectionState.CONNECTING || value == ConnectionState.RUNNING)) retryCount = 0;
            // notify sets the flag. Without it, the flag is kept only when no reconnect value was
            // given and the state is neither STOPPED nor ERROR.
            stateChanged = notify || (stateChanged && reconnect == null && value != ConnectionState.STOPPED && value != ConnectionState.ERROR);
            // The early return skips the listener, but active, retryCount and stateChanged have
            // already been updated above.
            if (state == value && autoReconnect == resolvedReconnect) return;
            state = value;
            autoReconnect = resolvedReconnect;
            callback = listener;
        }
        if (callback != null) {
            MeshService service = (MeshService) callback.target;
            boolean current;
            synchronized (ConnectionStatus.class) {
                // autoReconnect is read again under the lock, because it may have changed after
                // the first block released the lock.
                current = autoReconnect;
            }
            service.state = value;
            service.meshOnly = current;
            ((MainViewModel) service.viewModelListener.target).setConnectionState(value, current);
        }
    }

    public static void bindListener(RefreshListener value) {
        String message;
        synchronized (ConnectionStatus.class) {
            boundListener = value;
            // A pending message is only delivered if it is at most ten minutes old.
            message = value != null && pendingMessage != null && System.nanoTime() - timestamp <= 10 * 60_000_000_000L ? pendingMessage : null;
            // Any non-null listener consumes the pending message, even one too old to be
            // delivered.
            if (value != null) pendingMessage = null;
        }
        if (message != null) {
            MainViewModel viewModel = (MainViewModel) value.target;
            // The message is posted on the view model's main handler as DispatchTask mode 8.
            viewModel.mainHandler.post(new DispatchTask(viewModel, 8, message));
        }
    }

    public static synchronized void setRetryCount(int value) { retryCount = value; }

    public static synchronized boolean isStateChanged() { return stateChanged; }
}
