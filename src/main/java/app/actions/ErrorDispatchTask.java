/*
 * Carries the outcome of a native mesh call back to the controller. NativeCheckTask posts it to
 * the main handler. It forwards the refreshed download state, an optional list and a message as a
 * kind-0 ConsumerStateUpdate.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.List;

/**
 * The state update is posted first, and checkForUpdate is called afterwards only when code is -13.
 */
public final class ErrorDispatchTask implements Runnable { public final HomeViewModel controller; public final DownloadState data; public final List<String> list; public final String message; public final int code; public ErrorDispatchTask(HomeViewModel controller, DownloadState data, List<String> list, String message, int code) { this.controller = controller; this.data = data; this.list = list; this.message = message; this.code = code; } @Override public void run() { final HomeViewModel controller = this.controller; final int code = this.code; controller.postToMain(new ConsumerStateUpdate(data, list, message, 0)); if (code == -13) controller.checkForUpdate(); }
}
