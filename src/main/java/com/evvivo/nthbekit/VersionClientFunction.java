/*
 * Applies an integer setting to a NativeProfile through NativeVersionClient, with mode choosing
 * which setting.
 */
package com.evvivo.nthbekit;

import java.util.function.Function;

public final class VersionClientFunction implements Function {
    public final int mode;
    public final int argument;

    /**
     * Parameters arrive as argument then mode.
     */
    public VersionClientFunction(int argument, int mode) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public final Object apply(Object profile) {
        switch (this.mode) {
            case 0:
                return NativeVersionClient.applyOutboundMode(this.argument, (NativeProfile)profile);
            // Any mode other than 0 applies the rules final action; a non-NativeProfile input
            // throws ClassCastException.
            default:
                return NativeVersionClient.applyRulesFinalAction(this.argument, (NativeProfile)profile);
        }
    }
}
