/*
 * Calls the settings store's reflected replace-rule method with a rule name and value, and returns
 * the result as a ServerSummary. When the store has no such method it throws
 * IllegalStateException.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

public final class RuleEditByNameSupplier implements Supplier {
    public final MainViewModel controller;
    public final String ruleName;
    public final String ruleValue;

    public RuleEditByNameSupplier(MainViewModel controller, String ruleName, String ruleValue) {
        this.controller = controller;
        this.ruleName = ruleName;
        this.ruleValue = ruleValue;
    }

    @Override
    public final Object get() {
        String strB = this.ruleName;
        String strC = this.ruleValue;
        // The method reference is held by the settings store and may be null. That case reaches
        // the throw at the end.
        Method method_ = controller.settingsStore.replaceRuleMethod;
        if (method_ != null) {
            try {
                // The null receiver means the method must be static. Both strings are passed in
                // the order name, then value.
                return (ServerSummary) method_.invoke(null, strB, strC);
            } catch (InvocationTargetException e) {
                // Unchecked exceptions propagate as thrown. A checked cause, an access failure or
                // a result that is not a ServerSummary becomes IllegalStateException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new IllegalStateException("Rule edit failed", cause);
                }
            } catch (IllegalAccessException | ClassCastException e) {
                throw new IllegalStateException("Rule edit failed", e);
            }
        } else {
            throw new IllegalStateException("Shared rule editor is unavailable");
        }
    }
}
