/*
 * Identifies a UDP flow so it can be used as a hash key. equals and hashCode compare the same five
 * fields, so two keys that differ only in relay are separate flows.
 */
package com.evvivo.nthbe.android.core.proxy;

/**
 * A UDP flow of PZUDPProxyServer: the app's address, the destination and whether it goes through
 * the relay.
 */
final class UdpFlowKey {
    final int sourceIp;
    final short sourcePort;
    final int destinationIp;
    final short destinationPort;
    final boolean relay;

    UdpFlowKey(int sourceIp, short sourcePort, int destinationIp, short destinationPort, boolean relay) {
        this.sourceIp = sourceIp;
        this.sourcePort = sourcePort;
        this.destinationIp = destinationIp;
        this.destinationPort = destinationPort;
        this.relay = relay;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so null is never equal.
        if (!(other instanceof UdpFlowKey)) return false;
        UdpFlowKey key = (UdpFlowKey) other;
        return sourceIp == key.sourceIp && sourcePort == key.sourcePort && destinationIp == key.destinationIp
                && destinationPort == key.destinationPort && relay == key.relay;
    }

    @Override
    public int hashCode() {
        // Folds the four address fields with the usual 31 multiplier, letting int overflow wrap,
        // then adds 1 for a relayed flow. Ports are shorts, so a port above 32767 enters the sum
        // as a negative number.
        return ((sourceIp * 31 + sourcePort) * 31 + destinationIp) * 31 + destinationPort + (relay ? 1 : 0);
    }
}
