/*
 * Receives account recovery status flags; close is a no-op unless overridden.
 */
package com.evvivo.nthbe.android.nthbe.data;

public interface NthbeAccountRecoveryWatch {
    void update(boolean running, boolean checking, boolean complete);

    /** Does nothing by default. */
    default void close() {
    }
}
