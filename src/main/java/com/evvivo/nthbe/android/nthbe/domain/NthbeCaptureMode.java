package com.evvivo.nthbe.android.nthbe.domain;

/** What the capture window is showing. */
public enum NthbeCaptureMode {
    /** Recent flows. */
    RECENT,
    /** Active flows. */
    ACTIVE,
    /** DNS flows. */
    DNS
}
