/*
 * An empty abstract base type with no fields or methods.
 */
package com.evvivo.nthbekit;

public abstract class NativeBaseMarker {
}
