/*
 * Progress sink for a NativeAppUpdate task. It reports cancellation once the task is no longer
 * live, and turns byte counts into whole percentages. A ProgressTask is posted to the shared
 * account's handler only when the percentage changes, so repeated chunks do not flood the handler.
 */
package app.account;

import app.callbacks.TimedRef;
import app.vpn.task.ProgressTask;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeAppUpdate;

// 进度报告类
public final class ProgressListener implements NativeAppUpdate.Progress {

    public final NativeAppUpdate.Task task; // 所属任务
    public final TimedRef callback; // 回调接口
    public final NthbeNativeAccountBackend backend;
    public int lastPercent; // 上次百分比

    public ProgressListener(
            NthbeNativeAccountBackend backend, 
            NativeAppUpdate.Task task, TimedRef callback
    ) {
        this.backend = backend;
        this.task = task;
        this.callback = callback;
        // Starting at -1 ensures the first report, even 0%, is posted.
        this.lastPercent = -1;
    }

    @Override
    public boolean cancelled() {
        // 取消标记
        return !task.live();
    }

    // 更新进度
    @Override
    public void onProgress(long done, long total) {
        // Integer division truncates, and Math.max avoids division by zero. For example, 512 of
        // 2048 gives 25, and a total of 0 gives done*100.
        int percent = (int) (done * 100 / Math.max(1, total));
        if (percent != lastPercent) {
            lastPercent = percent;
            backend.sharedAccount.handler.post(
                    new ProgressTask(task, callback, percent));
        }
    }
}
