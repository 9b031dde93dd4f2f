/*
 * Produces a ServerSummary by reflectively calling the controller's shared named-rule editor, a
 * static method, with the key and value strings. Every failure leaves get() as an unchecked
 * exception.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

public final class NamedRuleEditSupplier implements Supplier {
    public final AppController model;
    public final String key;
    public final String value;

    public NamedRuleEditSupplier(AppController model, String name, String type) {
        this.model = model;
        this.key = name;
        this.value = type;
    }

    @Override
    public final Object get() {
        String label = key;
        String hint = value;
        Method builder = model.appViewModel.namedRuleEditor;
        // If no editor method was resolved, the call fails here before any reflection is
        // attempted.
        if (builder == null) throw new IllegalStateException("Shared rule editor is unavailable");
        try {
            // The receiver is null because the method is static, and the arguments go in
            // key-then-value order. A wrong argument count or type raises IllegalArgumentException
            // from invoke, which is not caught here.
            return (ServerSummary) builder.invoke(null, label, hint);
        } catch (InvocationTargetException source) {
            Throwable reason = source.getCause();
            // A RuntimeException from inside the editor keeps its own type. A checked exception or
            // an Error is wrapped with "Rule edit failed".
            if (reason instanceof RuntimeException) throw (RuntimeException) reason;
            throw new IllegalStateException("Rule edit failed", reason);
        } catch (IllegalAccessException|ClassCastException source) {
            // ClassCastException covers a return value that is not a ServerSummary. A null return
            // passes the cast unchanged.
            throw new IllegalStateException("Rule edit failed", source);
        }
    }
}
