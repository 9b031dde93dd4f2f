/*
 * Holds small text checks: a blank test that treats whitespace-only text as empty, a pattern-based
 * email test, and a JSON kind taken from the first non-blank character.
 */
package com.calrito.lib.util;

import java.util.regex.Pattern;

public final class StringUtil {

    /** Kind of a JSON text, by its first non-blank character. */
    public enum JsonType {
        OBJECT,
        ARRAY,
        STRING,
        NONE
    }

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value.trim()).matches();
    }

    public static JsonType getJSONType(String value) {
        if (isNullOrEmpty(value)) {
            return JsonType.NONE;
        }
        // Only this character is checked, so "{x" counts as OBJECT even though it is not valid
        // JSON.
        char first = value.trim().charAt(0);
        if (first == '{') {
            return JsonType.OBJECT;
        }
        if (first == '[') {
            return JsonType.ARRAY;
        }
        return JsonType.STRING;
    }
}
