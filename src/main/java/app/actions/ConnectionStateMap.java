/*
 * Builds a lookup table from each FailureReason ordinal to a case number, 1 to 4, so that a switch
 * can branch on these four reasons. Every other reason keeps the default 0.
 */
package app.actions;

import app.failure.FailureReason;

public abstract class ConnectionStateMap {
    public static final int[] $SwitchMap$app$failure$FailureReason = new int[FailureReason.values().length];

    static {
        // Each entry sits in its own try block. If a constant is absent at runtime, the
        // NoSuchFieldError is ignored and only that slot stays 0.
        try {
            $SwitchMap$app$failure$FailureReason[FailureReason.OFFLINE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$failure$FailureReason[FailureReason.UNREACHABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$failure$FailureReason[FailureReason.SESSION_ENDED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$app$failure$FailureReason[FailureReason.PLAN_INACTIVE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
