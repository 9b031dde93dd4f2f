/*
 * Describes one entry in a server list, with its id, name, region, icon and availability. An entry
 * with id 0 serves as a message row, carrying text, a link and a kind. An optional active count
 * uses -1 to mean unknown, and the shorter constructors supply that together with empty message
 * fields and kind 0.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public final class NthbeServer {
    private final long id;
    private final String name;
    private final String region;
    private final String iconUrl;
    private final boolean available;
    private final String message;
    private final String messageUrl;
    private final int messageKind;
    private final long activeCount;

    public NthbeServer(long id, String name, String region, String iconUrl, boolean available) {
        // Defaults to an empty message and link, message kind 0, and an unknown active count.
        this(id, name, region, iconUrl, available, "", "", 0);
    }

    public NthbeServer(long id, String name, String region, String iconUrl, boolean available, String message, String messageUrl, int messageKind) {
        this(id, name, region, iconUrl, available, message, messageUrl, messageKind, -1L);
    }

    public NthbeServer(long id, String name, String region, String iconUrl, boolean available, String message, String messageUrl, int messageKind, long activeCount) {
        this.activeCount = activeCount;
        this.id = id;
        this.name = name;
        this.region = region;
        this.iconUrl = iconUrl;
        this.available = available;
        // A null message or link becomes an empty string, so getMessage and getMessageUrl never
        // return null from these fields.
        this.message = message == null ? "" : message;
        this.messageUrl = messageUrl == null ? "" : messageUrl;
        this.messageKind = messageKind;
    }

    public boolean isMessage() {
        // Id 0 marks the entry as a message row rather than a server.
        return id == 0L;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getMessage() {
        // An empty message falls back to the entry's name.
        return message.isEmpty() ? name : message;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public int getMessageKind() {
        return messageKind;
    }

    public boolean hasActiveCount() {
        // Any negative count, including the -1 default, counts as unknown.
        return activeCount >= 0L;
    }

    public long getActiveCount() {
        // A negative count is reported as 0, so call hasActiveCount first to tell 0 apart from
        // unknown.
        return Math.max(0L, activeCount);
    }
}
