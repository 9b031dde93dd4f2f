package com.evvivo.nthbekit;

/**
 * Connection-record copy, indexed by the snapshot.
 */
public final class NativeCapture$Record {
    public final long id;
    public final long openedAtNanos;
    public final long closedAtNanos;
    public final long uploadBytes;
    public final long downloadBytes;
    public final long policyGeneration;
    public final int protocol;
    public final int transport;
    public final int action;
    public final int state;
    public final long ruleIndex;
    public final int status;
    public final int closeReason;
    public final int sourcePort;
    public final int destinationPort;
    public final int targetPort;
    /** -1 when the native record carries no owner uid. */
    public final int ownerUid;
    public final int kind;
    public final int reason;
    public final String domain;
    public final String outcome;

    private final byte[] source;
    private final byte[] destination;
    private final byte[] target;

    private NativeCapture$Record(long[] v, String domain, String outcome,
                   byte[] source, byte[] destination, byte[] target) {
        // Fields are read in fixed order from v; indices 0 to 15 must always be present, so a
        // shorter array throws ArrayIndexOutOfBoundsException.
        int i = 0;
        this.id = v[i++];
        this.openedAtNanos = v[i++];
        this.closedAtNanos = v[i++];
        this.uploadBytes = v[i++];
        this.downloadBytes = v[i++];
        this.policyGeneration = v[i++];
        // Narrowing casts keep only the low 32 bits of each long.
        this.protocol = (int) v[i++];
        this.transport = (int) v[i++];
        this.action = (int) v[i++];
        this.state = (int) v[i++];
        this.ruleIndex = v[i++];
        this.status = (int) v[i++];
        this.closeReason = (int) v[i++];
        this.sourcePort = (int) v[i++];
        this.destinationPort = (int) v[i++];
        this.targetPort = (int) v[i++];
        // Trailing slots 16 to 18 are optional, so shorter native arrays still load, with ownerUid
        // -1 and kind and reason 0.
        this.ownerUid = v.length > 16 ? (int) v[16] : -1;
        this.kind = v.length > 17 ? (int) v[17] : 0;
        this.reason = v.length > 18 ? (int) v[18] : 0;
        this.domain = domain;
        this.outcome = outcome;
        // The address arrays are held as given; only the accessors hand out copies.
        this.source = source;
        this.destination = destination;
        this.target = target;
    }

    /** A copy of the source address bytes. */
    public byte[] sourceAddress() {
        return source.clone();
    }

    public byte[] destinationAddress() {
        return destination.clone();
    }

    public byte[] targetAddress() {
        return target.clone();
    }
}
