/*
 * Callers drive an implementation with foreground changes, returnedFromCheckout and end; it reads
 * an Account, reports planChanged to a Listener, and close calls end.
 */
package com.evvivo.nthbe.android.nthbe.data;

public interface NthbeCheckoutWatch {
    interface Account {
        boolean refreshing();

        void refresh(Runnable onComplete);

        String planKey();
    }

    interface Listener {
        void planChanged();
    }

    void setForeground(boolean foreground);

    void returnedFromCheckout();

    void end();

    /** Defaults to {@link #end()}. */
    default void close() {
        end();
    }
}
