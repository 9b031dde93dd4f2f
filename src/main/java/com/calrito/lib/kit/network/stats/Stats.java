package com.calrito.lib.kit.network.stats;

/** Counts of the requests the dispatcher ran and of those that failed. */
public class Stats {
    public int requests;
    public int failures;
}
