package com.evvivo.nthbe.android.nthbe.vpn;

/**
 * The single rule for *asking* for POST_NOTIFICATIONS.
 *
 * <p>{@code granted} is the current grant, {@code declined} records that the user already said
 * no, and {@code armed} says a request may be made now.
 */
public final class NthbeNotificationPermission {
    /** The first SDK where POST_NOTIFICATIONS is a runtime grant. */
    public static final int FIRST_SDK = 33;

    private NthbeNotificationPermission() {}

    public static boolean shouldRequest(int sdkInt, boolean granted, boolean declined, boolean armed) {
        // Below SDK 33 the notification grant is not a runtime permission, so nothing is ever
        // requested there; a prior refusal or a disarmed state also suppresses the request.
        return sdkInt >= FIRST_SDK && !granted && !declined && armed;
    }
}
