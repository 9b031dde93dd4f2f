package app.callbacks;

import com.evvivo.nthbekit.CheckTask;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.TunnelController;

import java.io.File;
import java.util.Arrays;

/**
 * The profile test screen's worker (TunnelController.startProfileIo): saves the pasted profile
 * encrypted, or restores and checks the saved one, then returns the screen to idle with the
 * outcome. The same step as app/actions/ProfileRestoreTask kind 1, which stays out with
 * HomeViewModel.
 */
public final class ProfileIoTask implements Runnable {
    public final boolean save;
    public final byte[] value;
    public final File file;

    /** Set only for the app update install result (NthbeUpdateInstallReceiver). */
    public final MainViewModel model;
    public final String message;

    public ProfileIoTask(boolean save, byte[] value, File file) {
        this.save = save;
        this.value = value;
        this.file = file;
        this.model = null;
        this.message = null;
    }

    /**
     * The app update install result, handed to the view model's handler: a failed install shows
     * its message on the update (ShowMessageTask kind 0); a finished one needs nothing more.
     */
    public ProfileIoTask(MainViewModel model, boolean success, String message) {
        this.save = success;
        this.value = null;
        this.file = null;
        this.model = model;
        this.message = message;
    }

    @Override
    public void run() {
        if (model != null) {
            if (!save) model.postToMain(new ShowMessageTask(0, model, message));
            return;
        }
        String status;
        try (NativeProfile profile = save ? new NativeProfile(value) : NativeProfile.load(file)) {
            if (save) profile.save(file);
            status = (save ? "配置已加密保存" : "配置已恢复并验证") + "（MTU " + profile.mtu() + "）；可连接";
        } catch (Throwable throwable) {
            status = save ? "未确认保存成功：配置无效或安全存储不可用；请恢复核对"
                    : "恢复失败：尚未保存、记录损坏或安全密钥不可用";
        }
        // The profile bytes are cleared once used.
        if (value != null) Arrays.fill(value, (byte) 0);
        TunnelController.mainHandler.post(new CheckTask(3, status));
    }
}
