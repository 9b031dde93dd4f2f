/*
 * Three filter choices; AppState keeps the selected one, starting at RECENT.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public enum ConnectionFilter {
    RECENT,
    ACTIVE,
    DNS
}
