/*
 * Does one of two jobs. Kind 0 passes an app update failure message to the screen state. Kind 1
 * either writes the given bytes to a file as a native profile, or loads a profile from the file
 * and checks it. The outcome becomes a status text, which is posted to the tunnel control's main
 * handler.
 */
package app.callbacks;

import com.evvivo.nthbekit.CheckTask;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.TunnelController;

import java.io.File;
import java.util.Arrays;

/**
 * Kind 0 acts only when save is false. In kind 1, any throwable gives the failure text, and a
 * success text includes the profile's MTU. The byte array is then zeroed whether or not the step
 * succeeded, and the text goes out as CheckTask kind 3.
 */
public final class ProfileIoTask implements Runnable { public final int kind; public final Object payload; public final boolean save; public final Object target; public ProfileIoTask(MainViewModel controller, boolean save, String action) { kind = 0; this.payload = controller; this.save = save; target = action; } public ProfileIoTask(boolean save, byte[] plainOrDistributionKey, File paths) { kind = 1; this.save = save; payload = plainOrDistributionKey; target = paths; } @Override public void run() { switch (kind) { case 0: if (!save) { ((MainViewModel) payload).postToMain(new ShowMessageTask(0, (MainViewModel) payload, (String) target)); } break; default: String status; try { try (NativeProfile profile = save ? new NativeProfile((byte[]) payload) : NativeProfile.load((File) target)) { if (save) profile.save((File) target); status = (save ? "配置已加密保存" : "配置已恢复并验证") + "（MTU " + profile.mtu() + "）；可连接"; } } catch (Throwable throwable) { status = save ? "未确认保存成功：配置无效或安全存储不可用；请恢复核对" : "恢复失败：尚未保存、记录损坏或安全密钥不可用"; } /* clear the profile bytes once used */ if (payload != null) Arrays.fill((byte[]) payload, (byte) 0); TunnelController.mainHandler.post(new CheckTask(3, status)); break; } } }
