/*
 * Names each screen the app can navigate to.
 */
package com.evvivo.nthbe.android.nthbe.domain;

/**
 * The app's navigable screens.
 */
public enum NthbeDestination {
    OVERVIEW,
    SERVERS,
    POLICY,
    RULES,
    TRAFFIC,
    CAPTURE,
    MESH,
    PLANS,
    SETTINGS
}
