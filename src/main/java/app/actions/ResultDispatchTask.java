/*
 * Posts a ListStatusConsumer built from this task's download state, list, code, title and message.
 * It calls checkForUpdate afterwards only when code is -13.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.List;

/**
 * Title becomes the consumer's format and message its name, so title needs a string placeholder
 * followed by an integer placeholder.
 */
public final class ResultDispatchTask implements Runnable { public final HomeViewModel controller; public final DownloadState data; public final List<String> list; public final int code; public final String title; public final String message; public ResultDispatchTask(HomeViewModel controller, DownloadState data, List<String> list, int code, String title, String message) { this.controller = controller; this.data = data; this.list = list; this.code = code; this.title = title; this.message = message; } @Override public void run() { final HomeViewModel controller = this.controller; final int code = this.code; controller.postToMain(new ListStatusConsumer(data, list, code, title, message)); if (code == -13) controller.checkForUpdate(); }
}
