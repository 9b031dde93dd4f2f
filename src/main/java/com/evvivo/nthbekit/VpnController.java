/*
 * Holds the single app-wide VPN state and its status text. Each method checks that it runs on the
 * main looper, so these static fields are used from one thread. Changes made here go through
 * setState, which also forwards them to the activity held by configurer. startVpn and
 * saveOrRestoreProfile leave IDLE before starting any work, so repeat requests return early until
 * IDLE is set again, as onServiceStopped does.
 */
package com.evvivo.nthbekit;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import app.actions.ProfileRestoreTask;

import java.io.File;
import java.util.Arrays;

/** Main-thread-only VPN connection state and status text. */
public abstract class VpnController {
    /**
     * Handler bound to the main looper, used for posting work back to the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static VpnBuilderConfigurer configurer;
    /**
     * The service this controller currently tracks; onServiceStopped ignores reports from any
     * other instance.
     */
    public static NativeProfileVpnService vpnService;

    public static VpnState state = VpnState.IDLE;
    public static String statusText = "尚未连接；请先保存或恢复配置";

    public static boolean isVpnActive(Context context) {
        checkMainThread();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) throw new IllegalStateException("Network service unavailable");
        // Returns true if any network has the VPN transport, not only the default one, which
        // includes a VPN from another app.
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
        }
        return false;
    }

    public static void startVpn(Context context) {
        checkMainThread();
        if (state != VpnState.IDLE) return;
        try {
            if (isVpnActive(context)) {
                setStatusIfIdle("请先断开当前 VPN，再连接共享内核");
                return;
            }
            // STARTING is set before the service is launched, so a second call made meanwhile
            // returns at the IDLE check.
            setState(VpnState.STARTING, "正在恢复配置并连接…");
            NativeVpnService.startVpnService(context, new Intent(context, NativeProfileVpnService.class));
        } catch (RuntimeException vpnFailure) {
            setState(VpnState.IDLE, "启动失败：请检查 VPN 授权并重试");
        }
    }

    public static void onServiceStopped(NativeProfileVpnService service, int startId, Throwable failure) {
        checkMainThread();
        // A stop report from a replaced or unknown service is dropped, so it cannot reset the
        // current connection.
        if (vpnService != service) return;
        vpnService = null;
        // STOPPING means the user asked to disconnect. Otherwise a clean end needs both a null
        // failure and startId 0, so a CONNECTED service stopping with a null failure and startId 2
        // still gets the failure message.
        boolean userStopped = state == VpnState.STOPPING;
        setState(VpnState.IDLE, userStopped ? "已断开；可重新连接"
                : failure == null && startId == 0 ? "连接已结束；可重新连接"
                : "连接失败：请检查已保存配置、节点和 VPN 授权");
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Main thread required");
        }
    }

    public static void setStatusIfIdle(String message) {
        checkMainThread();
        // Only the text is replaced. Outside IDLE the call does nothing, so it cannot override a
        // progress message.
        if (state == VpnState.IDLE) setState(state, message);
    }

    /**
     * Stores a newly pasted profile or restores the saved one on a worker thread.
     * The profile bytes are zeroed if the operation is refused or the worker cannot start.
     */
    public static void saveOrRestoreProfile(NativeProfileActivity activity, byte[] profileUtf8, boolean store) {
        checkMainThread();
        if (state != VpnState.IDLE) {
            if (profileUtf8 != null) Arrays.fill(profileUtf8, (byte) 0);
            return;
        }
        Context appContext = activity.getApplicationContext();
        File noBackupFiles = appContext.getNoBackupFilesDir();
        // The profile file sits in the no-backup directory, which Android leaves out of backups.
        File development = new File(noBackupFiles, "nthbekit-development-profile");
        // State changes before the thread starts, so another save or restore is refused at the
        // IDLE check while this one runs.
        setState(store ? VpnState.SAVING : VpnState.RESTORING,
                store ? "正在验证并加密保存…" : "正在恢复并验证…");
        Thread worker = new Thread(new ProfileRestoreTask(store, profileUtf8, development), "nthbekit-profile-io");
        try {
            worker.start();
        } catch (RuntimeException | Error startFailure) {
            if (profileUtf8 != null) Arrays.fill(profileUtf8, (byte) 0);
            setState(VpnState.IDLE, "无法启动配置操作");
            // The failure is rethrown after cleanup so the caller still sees it.
            throw startFailure;
        }
    }

    public static void setState(VpnState newState, String message) {
        checkMainThread();
        state = newState;
        statusText = message;
        VpnBuilderConfigurer current = configurer;
        // The UI update goes to configurer.service cast to NativeProfileActivity. With no
        // configurer, only the static fields change.
        if (current != null) ((NativeProfileActivity) current.service).updateState(newState, message);
    }
}
