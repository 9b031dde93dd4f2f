/*
 * Produces a ServerSummary by reflectively calling the controller's shared rule editor, a static
 * method, with a rule id and a rule name. Every failure leaves get() as an unchecked exception.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

public final class RuleEditSupplier implements Supplier {
    public final AppController model;
    public final int ruleId;
    public final String ruleName;

    /**
     * The id comes first in the parameter list, but it is stored in ruleId after the model has
     * been assigned.
     */
    public RuleEditSupplier(int id, AppController model, String ruleName) {
        this.model = model;
        this.ruleId = id;
        this.ruleName = ruleName;
    }

    @Override
    public final Object get() {
        int countable = ruleId;
        String label = ruleName;
        Method builder = model.appViewModel.ruleEditor;
        // If no editor method was resolved, the call fails here before any reflection is
        // attempted.
        if (builder == null) throw new IllegalStateException("Shared rule editor is unavailable");
        try {
            // The receiver is null because the method is static, and the arguments go in
            // id-then-name order. An IllegalArgumentException from invoke for mismatched arguments
            // passes through uncaught.
            return (ServerSummary) builder.invoke(null, countable, label);
        } catch (InvocationTargetException source) {
            Throwable reason = source.getCause();
            // A RuntimeException from inside the editor is rethrown unchanged. A checked exception
            // or an Error is wrapped with "Rule edit failed".
            if (reason instanceof RuntimeException) throw (RuntimeException) reason;
            throw new IllegalStateException("Rule edit failed", reason);
        } catch (IllegalAccessException|ClassCastException source) {
            // ClassCastException covers a non-ServerSummary return value. A null return passes the
            // cast unchanged.
            throw new IllegalStateException("Rule edit failed", source);
        }
    }
}
