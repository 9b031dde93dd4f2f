package com.evvivo.nthbe.android.nthbe.domain;

/**
 * The routes a captured flow can take.
 */
public enum NthbeCaptureRoute {
    /**
     * ALL is one of the route values, next to the concrete routes below.
     */
    ALL,
    DIRECT,
    PROXY,
    /** The flow was rejected. */
    REJECT,
    DEVICE,
    /** The route could not be determined. */
    UNKNOWN
}
