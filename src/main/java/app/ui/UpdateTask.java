package app.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import app.callbacks.MainViewModel;

/**
 * The GeoIP option form's submit (on/off, country list, action): calls the shared store's GeoIP
 * editor and returns the rule snapshot it gives back. Like a mode change, a missing editor or a
 * failure is thrown.
 */
public final class UpdateTask implements Supplier {
    public final MainViewModel model;
    public final boolean enabled;
    public final String value;
    public final int index;

    public UpdateTask(MainViewModel model, boolean enabled, String value, int index) {
        this.model = model;
        this.enabled = enabled;
        this.value = value;
        this.index = index;
    }

    @Override
    public Object get() {
        Method method = model.settingsStore.configureGeoIpMethod;
        if (method == null) {
            throw new IllegalStateException("Shared GeoIP editor is unavailable");
        }
        try {
            return method.invoke(null, enabled, value, index);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException("GeoIP save failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("GeoIP save failed", e);
        }
    }
}
