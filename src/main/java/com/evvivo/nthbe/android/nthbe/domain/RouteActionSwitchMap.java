/*
 * Declares no members and cannot be instantiated.
 */
package com.evvivo.nthbe.android.nthbe.domain;

public abstract class RouteActionSwitchMap {
}
