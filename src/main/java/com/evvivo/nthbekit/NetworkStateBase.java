/*
 * Empty abstract base class that declares no members.
 */
package com.evvivo.nthbekit;

public abstract class NetworkStateBase {
}
