package com.evvivo.nthbe.android.nthbe.domain;

/** The protocol families the capture can be filtered by. */
public enum NthbeCaptureProtocol {
    /**
     * ALL means the capture is not filtered by protocol.
     */
    ALL, TCP, UDP, DNS, ICMP
}
