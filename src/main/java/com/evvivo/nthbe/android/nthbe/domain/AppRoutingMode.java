/*
 * Routing modes with the lowercase text used in preferences and JSON; fromWire maps null or
 * unknown text to ALL.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public enum AppRoutingMode {
    ALL("all"),
    ONLY("only"),
    EXCEPT("except");

    final String wire;

    AppRoutingMode(String wire) {
        this.wire = wire;
    }

    public static AppRoutingMode fromWire(String wire) {
        for (AppRoutingMode values : values()) {
            if (values.wire.equals(wire)) {
                return values;
            }
        }
        return ALL;
    }
}
