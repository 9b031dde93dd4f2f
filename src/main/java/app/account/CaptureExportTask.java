/*
 * Exports the running tunnel's captured traffic into a "nthbe-capture" cache directory, filtered
 * by protocol, direction, level and an app query. It then posts the File, or null on any failure,
 * to the main handler inside a DispatchTask together with the callback. While the export runs, its
 * cancel token is published in a static field of NthbeNativeRuntimeBridge; the field is cleared
 * and the token closed afterwards. The three ints also serve as ordinals into ConnectionFilter,
 * StatusFilter and RouteAction.
 */
package app.account;

import app.vpn.task.DispatchTask;
import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.core.NthbeNativeVpnService;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbekit.AndroidAppLabels;
import com.evvivo.nthbekit.ExportCancelToken;
import com.evvivo.nthbekit.NativeTun;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

// 导出流量
public final class CaptureExportTask implements Runnable {

    public final String appString;
    /**
     * An ordinal out of range for its enum throws inside the try and is caught, so the callback
     * receives null.
     */
    public final int protocol, direction, level;
    public final Consumer callback;

    // 导出文件
    public CaptureExportTask(
            int protocol, int direction, int level, 
            String appString, Consumer callback) {
        this.appString = appString;
        this.protocol = protocol;
        this.direction = direction;
        this.level = level;
        this.callback = callback;
    }

    @Override
    public void run() {
        // 导出抓包文件，结果（失败时为 null）通过回调交回主线程
        var service = NthbeNativeVpnService.instance;
        // With no service or no tunnel the export is skipped, but the callback is still posted
        // with null.
        NativeTun tunnel = service == null ? null : service.nativeTun;
        File file = null;
        if (tunnel != null) {
            var token = new ExportCancelToken();
            // Publishing the token lets other code cancel this export while it runs.
            NthbeNativeRuntimeBridge.exportCancelToken = token;
            try {
                File directory = new File(NthbeApplication.instance.getCacheDir(), "nthbe-capture");
                // mkdirs runs only when the directory is missing. If it fails, the IOException
                // turns into a null result.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("No export directory");
                }
                AndroidAppLabels labels = NthbeNativeRuntimeBridge.appLabels();
                // A null or blank query disables app filtering. An empty search result is also
                // passed as null further down.
                int[] apps = appString == null || appString.trim().isEmpty() ?
                        null : labels.search(appString);
                file = tunnel.exportCaptureFile(
                        directory,
                        // 时区偏移（秒）
                        TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000,
                        NthbeNativeRuntimeBridge.captureFilter(protocol, direction),
                        level == 1 ? 1 : level == 2 ? 3 : level == 3 ? 2 :
                                level == 4 ? 4 : 0,
                        protocol == 1 ? 1 : 0,
                        NthbeNativeRuntimeBridge.parseQuery(appString),
                        apps == null || apps.length == 0 ? null : apps,
                        "nthbe-android-flow-metadata",
                        ConnectionFilter.values()[protocol].name().toLowerCase(Locale.ROOT),
                        RouteAction.values()[level].name().toLowerCase(Locale.ROOT),
                        StatusFilter.values()[direction].name().toLowerCase(Locale.ROOT),
                        appString == null ? "" : appString,
                        labels,
                        0,
                        token
                );
            } catch (IOException | RuntimeException e) {
                // 导出失败时回调 null
                file = null;
            } finally {
                // The field is cleared before the token is closed, whether the export succeeded or
                // failed.
                NthbeNativeRuntimeBridge.exportCancelToken = null;
                token.close();
            }
        }
        // Runs whether or not an export was attempted, so the callback is posted in both cases.
        NthbeNativeRuntimeBridge.mainHandler.post(
                new DispatchTask(callback, 5, file));
    }
}
