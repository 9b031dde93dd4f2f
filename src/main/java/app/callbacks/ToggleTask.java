package app.callbacks;

import java.lang.reflect.Method;

/**
 * Switches packet capture on or off, off the main thread: the setting is stored first, then the
 * running tunnel is told (switching off also drops what was captured), then polling resumes.
 */
public final class ToggleTask implements Runnable {
    public final MainViewModel model;
    public final boolean enabled;
    public final int kind;

    public ToggleTask(MainViewModel model, boolean enabled, int kind) {
        this.model = model;
        this.enabled = enabled;
        this.kind = kind;
    }

    @Override
    public void run() {
        model.settingsStore.prefs.edit().putBoolean("capture-enabled", enabled).apply();
        Method control = model.settingsStore.controlCaptureMethod;
        if (control != null) {
            try {
                control.invoke(null, enabled, !enabled);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Without a tunnel the stored setting applies at its next start.
            }
        }
        model.mainHandler.post(new TunnelTask(model, 6));
    }
}
