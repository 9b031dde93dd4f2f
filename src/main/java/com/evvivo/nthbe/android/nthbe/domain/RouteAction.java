/*
 * Route outcomes; ALL has no counter slot in TrafficSnapshot.modeCode.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public enum RouteAction {
    ALL,
    DIRECT,
    PROXY,
    REJECT,
    DEVICE,
    UNKNOWN
}
