package com.evvivo.nthbe.android.nthbe.domain;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * One numbered rule line. The raw text is split on its first and last comma.
 */
public final class RuleLine {
    public final int lineNumber;
    @NonNull
    public final String key;
    @NonNull
    public final String section;
    @NonNull
    public final String raw;
    public final boolean enabled;
    public final boolean custom;
    public final int firstComma;
    public final int lastComma;

    public RuleLine(final int lineNumber, @Nullable final String key,
                    @Nullable final String section, @Nullable final String raw,
                    final boolean enabled, final boolean custom) {
        this.lineNumber = lineNumber;
        this.key = key == null ? "" : key;
        this.section = section == null ? "" : section;
        this.raw = raw == null ? "" : raw;
        this.enabled = enabled;
        this.custom = custom;
        // Comma positions are taken once from the raw text after null becomes empty; -1 means no
        // comma.
        this.firstComma = this.raw.indexOf(',');
        this.lastComma = this.raw.lastIndexOf(',');
    }

    /**
     * The text before the first comma, trimmed and upper-cased; "RULE" for an empty line.
     */
    @NonNull
    public String getKeyword() {
        if (raw.isEmpty()) return "RULE";
        final int first = firstComma;
        // Without a comma the whole line is the keyword; " add , x" gives "ADD". Locale.ROOT keeps
        // the case mapping the same on every device.
        return raw.substring(0, first < 0 ? raw.length() : first).trim().toUpperCase(Locale.ROOT);
    }

    /**
     * The trimmed text between the first and the last comma, or after the first comma when
     * there is only one. Without a comma the whole line is returned.
     */
    @NonNull
    public String getArgument() {
        final int first = firstComma;
        // This whole line is returned untrimmed, unlike the comma cases.
        if (first < 0) return raw;
        // With one comma the argument runs to the end; "a,b,c" gives "b" and "a,b" gives "b".
        final int last = lastComma > first ? lastComma : raw.length();
        return raw.substring(first + 1, last).trim();
    }
}
