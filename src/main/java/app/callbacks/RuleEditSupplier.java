/*
 * Calls the settings store's reflected edit-rule method with an int logic type and a rule name,
 * and returns the result as a ServerSummary. When no method is available it throws
 * IllegalStateException.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Supplier;

public final class RuleEditSupplier implements Supplier {
    public final int dbgLogicType;
    public final MainViewModel controller;
    public final String ruleName;

    public RuleEditSupplier(int dbgLogicType,MainViewModel controller,String ruleName){
        this.controller=controller;
        this.dbgLogicType=dbgLogicType;
        this.ruleName=ruleName;
    }

    @Override
    public final Object get() {
        int logicType = this.dbgLogicType;
        String string=ruleName;
        // The method reference is held by the settings store. A null value leads to the throw in
        // the else branch.
        Method method=controller.settingsStore.editRuleMethod;
        if(method!=null){
            try{
                // The receiver is null, so the method must be static. The int is boxed into the
                // argument array, ahead of the name.
                Object last=method.invoke(
                        null,logicType,string);
                return (ServerSummary) last;
            }  catch (InvocationTargetException e) {
                // Runtime exceptions from the editor surface unchanged. Checked causes, access
                // failures and a non-ServerSummary result are wrapped in IllegalStateException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException("Rule edit failed", cause);
            } catch (IllegalAccessException | ClassCastException e) {
                throw new IllegalStateException("Rule edit failed", e);
            }
        }
        else{
            throw new IllegalStateException("Shared rule editor is unavailable");
        }
    }
}
