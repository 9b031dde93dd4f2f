/*
 * Keeps the connection state and status text for the profile screen in static fields, changed only
 * on the main thread. connect moves from IDLE to STARTING and starts the VPN service.
 * onServiceStopped returns to IDLE when the current service stops. startProfileIo moves to SAVING
 * or RESTORING and runs a ProfileIoTask on its own thread. Each change goes through setState,
 * which also shows it on the attached activity, if any.
 */
package com.evvivo.nthbekit;

import app.callbacks.ProfileIoTask;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

/** Main-thread controller of the connection state shown by the profile screen. */
public abstract class TunnelController {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static ProfileActivityRef host;
    public static VpnState state = VpnState.IDLE;
    public static String statusText = "尚未连接；请先保存或恢复配置";
    public static NativeProfileVpnService service;

    /**
     * Any network with VPN transport counts, whichever app owns it.
     */
    public static boolean hasVpnNetwork(Context context) {
        checkMainThread();
        final ConnectivityManager manager =
                context.getSystemService(ConnectivityManager.class);
        if (manager == null) throw new IllegalStateException("Network service unavailable");
        final Network[] networks = manager.getAllNetworks();
        final int count = networks.length;
        for (int i = 0; i < count; i++) {
            final NetworkCapabilities capabilities =
                    manager.getNetworkCapabilities(networks[i]);
            if (capabilities != null && capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN)) return true;
        }
        return false;
    }

    public static void connect(Context context) {
        checkMainThread();
        // Any call outside IDLE is ignored without a message.
        if (state != VpnState.IDLE) return;
        try {
            if (hasVpnNetwork(context)) {
                reportError("请先断开当前 VPN，再连接共享内核");
                return;
            }
            setState(VpnState.STARTING, "正在恢复配置并连接…");
            NativeVpnService.startVpnService(
                    context, new Intent(context, NativeProfileVpnService.class));
        } catch (RuntimeException exception) {
            setState(VpnState.IDLE, "启动失败：请检查 VPN 授权并重试");
        }
    }

    public static void onServiceStopped(NativeProfileVpnService stopped, int signerId, Throwable failure) {
        checkMainThread();
        // A stop from any instance other than the current service is ignored and leaves state and
        // text unchanged.
        if (service != stopped) return;
        service = null;
        // In STOPPING the stop counts as requested. Otherwise a failure or a nonzero signerId
        // picks the failure text, and a clean stop picks the ended text.
        final boolean requested = state == VpnState.STOPPING;
        setState(VpnState.IDLE,
                requested ? "已断开；可重新连接" :
                        failure != null || signerId != 0 ? "连接失败：请检查已保存配置、节点和 VPN 授权" :
                                "连接已结束；可重新连接");
    }

    public static void startProfileIo(
            NativeProfileActivity activity, byte[] value, boolean save) {
        checkMainThread();
        // The caller's buffer is wiped when the request is refused or the thread can't start; once
        // the thread starts, the buffer goes to ProfileIoTask.
        if (state != VpnState.IDLE) {
            if (value != null) Arrays.fill(value, (byte) 0);
            return;
        }
        final Context context = activity.getApplicationContext();
        final File file =
                new File(context.getNoBackupFilesDir(), "nthbekit-development-profile");
        setState(save ? VpnState.SAVING : VpnState.RESTORING,
                save ? "正在验证并加密保存…" : "正在恢复并验证…");
        final Thread thread = new Thread(
                new ProfileIoTask(save, value, file), "nthbekit-profile-io");
        try {
            thread.start();
        } catch (RuntimeException | Error exception) {
            if (value != null) Arrays.fill(value, (byte) 0);
            setState(VpnState.IDLE, "无法启动配置操作");
            throw exception;
        }
    }

    public static void setState(VpnState newState, String text) {
        checkMainThread();
        state = newState;
        statusText = text;
        final ProfileActivityRef current = host;
        if (current != null) ((NativeProfileActivity) current.activity).showStatus(newState, text);
    }

    public static void reportError(String text) {
        checkMainThread();
        // Only the text changes, and only while IDLE; in any other state the message is dropped.
        if (state == VpnState.IDLE) setState(state, text);
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main thread required");
        }
    }
}
