/*
 * Carries one plan's descriptive data in public final fields, stored exactly as passed without
 * null checks or copying. Two shorter constructors chain to the full one and fill in defaults.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public final class NthbePlan {
	public final long id;
	public final String name;
	public final String description;
	public final String price;
	public final String sku;
	public final String url;
	public final int messageKind;
	public final String iconUrl;
	public final String days;

	public NthbePlan(final long id, final String name, final String description, final String price,
			final String sku, final String url) {
		// Without an explicit kind, id 0 gets messageKind 1 and any other id gets 0.
		this(id, name, description, price, sku, url, id == 0L ? 1 : 0);
	}
	public NthbePlan(final long id, final String name, final String description, final String price,
			final String sku, final String url, final int messageKind) {
		// Icon URL and days default to empty strings.
		this(id, name, description, price, sku, url, messageKind, "", "");
	}
	public NthbePlan(final long id, final String name, final String description, final String price,
			final String sku, final String url, final int messageKind, final String iconUrl,
			final String days) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
		this.sku = sku;
		this.url = url;
		this.messageKind = messageKind;
		this.iconUrl = iconUrl;
		this.days = days;
	}
}
