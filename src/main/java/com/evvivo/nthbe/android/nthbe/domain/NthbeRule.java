/*
 * Holds one rule line with its index, key, section and flags. Its text is split at the first and
 * last comma, both found once in the constructor, into type, value and action. Text "A, b.c, z"
 * gives type A, value b.c and action Z.
 */
package com.evvivo.nthbe.android.nthbe.domain;

import java.util.Locale;

public final class NthbeRule {
	private final int index;
	private final String key;
	private final String section;
	private final String text;
	private final boolean enabled;
	private final boolean custom;
	private final int firstComma;
	private final int lastComma;

	public NthbeRule(final int index, final String key, final String section, final String text,
			final boolean enabled, final boolean custom) {
		this.index = index;
		this.key = safe(key);
		this.section = safe(section);
		this.text = safe(text);
		this.enabled = enabled;
		this.custom = custom;
		firstComma = this.text.indexOf(',');
		lastComma = this.text.lastIndexOf(',');
	}

	private static String safe(final String text) {
		return text == null ? "" : text;
	}

	public String getAction() {
		// With one comma, the part after it is both value and action: "x,y" gives value y and
		// action Y.
		return firstComma < 0 ? "" : text.substring(lastComma + 1).trim()
				.toUpperCase(Locale.ROOT);
	}

	public int getIndex() { return index; }
	public String getKey() { return key; }
	public String getSection() { return section; }
	public String getText() { return text; }

	public String getType() {
		// Empty text reads as type RULE; text without a comma is upper-cased whole as the type.
		if (text.isEmpty())
			return "RULE";
		return text.substring(0, firstComma < 0 ? text.length() : firstComma).trim()
				.toUpperCase(Locale.ROOT);
	}

	public String getValue() {
		if (firstComma < 0)
			return text;
		return text.substring(firstComma + 1, lastComma <= firstComma ? text.length() : lastComma)
				.trim();
	}

	public boolean isCustom() { return custom; }
	public boolean isEnabled() { return enabled; }

	public boolean matches(final String query) {
		// The query is trimmed and lower-cased, and a blank query matches every rule.
		final String value = safe(query).trim().toLowerCase(Locale.ROOT);
		if (value.isEmpty())
			return true;
		return key.toLowerCase(Locale.ROOT).contains(value)
				|| section.toLowerCase(Locale.ROOT).contains(value)
				|| text.toLowerCase(Locale.ROOT).contains(value);
	}
}
