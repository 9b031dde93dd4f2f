/*
 * Produces a ServerSummary by reflectively calling the controller's shared FINAL rule editor, a
 * static method, with the rule id. Failures come out as unchecked exceptions, so callers of get()
 * need only handle RuntimeException.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

public final class FinalRuleSupplier implements Supplier {
    public final AppController model;
    public final int ruleId;

    public FinalRuleSupplier(AppController model, int ruleId) {
        this.model = model;
        this.ruleId = ruleId;
    }

    @Override
    public final Object get() {
        int countable = ruleId;
        Method builder = model.appViewModel.finalEditor;
        // If no editor method was resolved, the call fails here before any reflection is
        // attempted.
        if (builder == null) throw new IllegalStateException("Shared Rules FINAL editor is unavailable");
        try {
            // The receiver is null because the method is static. A null return passes the cast. A
            // return value of another type raises ClassCastException, which the second catch
            // wraps.
            return (ServerSummary) builder.invoke(null, countable);
        } catch (InvocationTargetException source) {
            Throwable reason = source.getCause();
            // A RuntimeException thrown inside the editor is rethrown as it is. A checked
            // exception or an Error becomes the cause of an IllegalStateException.
            if (reason instanceof RuntimeException) throw (RuntimeException) reason;
            throw new IllegalStateException("Rules FINAL save failed", reason);
        } catch (IllegalAccessException|ClassCastException source) {
            throw new IllegalStateException("Rules FINAL save failed", source);
        }
    }
}
