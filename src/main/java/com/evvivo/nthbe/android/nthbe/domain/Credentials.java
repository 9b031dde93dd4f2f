/*
 * Immutable name and value pair; neither string is null-checked.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public final class Credentials {
    public final String name;
    public final String value;

    public Credentials(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
