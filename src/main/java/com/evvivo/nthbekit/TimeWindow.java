/*
 * Holds a window size with its start and end bounds.
 */
package com.evvivo.nthbekit;

public final class TimeWindow {

    public long windowSize;
    public long windowStart;
    public long windowEnd;
}
