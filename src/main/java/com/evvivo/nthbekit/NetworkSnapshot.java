package com.evvivo.nthbekit;

/**
 * What UdpCapabilityCache.selectBest scores of one network, as NetworkSnapshotFunction reads it:
 * rejected = a VPN, eligible = usable (an interface with an address or route), then the bonuses
 * topPriority = not a VPN (+200), highPriority = internet (+100), mediumPriority = foreground
 * (+50), lowPriority = validated (+40), minorPriority = a default route (+25), tieBreak = not
 * metered (+2), on top of baseScore = the transport rank.
 */
public final class NetworkSnapshot {
    public final boolean rejected;
    public final boolean eligible;
    public final boolean topPriority;
    public final boolean highPriority;
    public final boolean mediumPriority;
    public final boolean lowPriority;
    public final boolean minorPriority;
    public final int baseScore;
    public final boolean tieBreak;

    public NetworkSnapshot(boolean vpn, boolean usable, boolean notVpn, boolean internet,
                           boolean foreground, boolean validated, boolean defaultRoute,
                           int transportRank, boolean notMetered) {
        rejected = vpn;
        eligible = usable;
        topPriority = notVpn;
        highPriority = internet;
        mediumPriority = foreground;
        lowPriority = validated;
        minorPriority = defaultRoute;
        baseScore = transportRank;
        tieBreak = notMetered;
    }
}
