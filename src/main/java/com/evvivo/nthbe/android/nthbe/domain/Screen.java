package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Pages the UI can select; AppState starts at OVERVIEW.
 */
public enum Screen {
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
