/*
 * Calls the settings store's reflected rules-final method with the mode and returns its result as
 * a ServerSummary. It throws IllegalStateException when the store has no such method.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

public final class FinalRulesSupplier implements Supplier {
    public final MainViewModel controller;
    public final int mode;

    public FinalRulesSupplier(MainViewModel controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final Object get() {
        int mode_ = mode;
        MainViewModel controller_ = controller;
        // The method comes from the settings store and may be null. That case ends at the throw
        // below.
        Method method_ = controller_.settingsStore.configureRulesFinalActionMethod;
        if (method_ != null) {
            try {
                // invoke is given a null receiver, so the method must be static. The int mode is
                // boxed into the argument array.
                return (ServerSummary) method_.invoke(null, mode_);
            } catch (InvocationTargetException e) {
                // Unchecked exceptions from the editor are rethrown as they are. Checked causes,
                // access failures and a result that is not a ServerSummary become
                // IllegalStateException.
                Throwable throwable_ = e.getCause();
                if (throwable_ instanceof RuntimeException) {
                    throw (RuntimeException) throwable_;
                } else {
                    throw new IllegalStateException("Rules FINAL save failed", throwable_);
                }
            } catch (IllegalAccessException | ClassCastException e) {
                throw new IllegalStateException("Rules FINAL save failed", e);
            }
        } else {
            throw new IllegalStateException("Shared Rules FINAL editor is unavailable");
        }
    }
}
