/*
 * Builds whole IPv4 packets to write back into the tunnel: an ICMP port-unreachable reply that
 * quotes a rejected packet, and a UDP datagram from a remote endpoint to a local one. Both take
 * identifications from one shared counter, write a 20-byte header at offset 0, and set checksums
 * last.
 */
package com.evvivo.nthbe.android.core;

import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;
import com.evvivo.nthbe.android.core.ipstack.header.IPHeader;
import com.evvivo.nthbe.android.core.ipstack.header.UDPHeader;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class TunUdpPacketFactory
{
    private static final int IPV4_HEADER_LENGTH = 20;
    private static final int UDP_HEADER_LENGTH = 8;
    private static final int ICMP_HEADER_LENGTH = 8;
    /**
     * 65535 - 20 - 8 = 65507, the largest payload whose IPv4 total length fits 16 bits.
     */
    private static final int MAX_IPV4_UDP_PAYLOAD = 0xffff - IPV4_HEADER_LENGTH - UDP_HEADER_LENGTH;
    /**
     * Masked to 16 bits on use, so values wrap after 65535 even when the int overflows.
     */
    private static final AtomicInteger NEXT_IDENTIFICATION = new AtomicInteger();

    private TunUdpPacketFactory() { }

    public static byte[] portUnreachable(byte[] originalIpPacket, int length)
    {
        if (originalIpPacket == null || length < IPV4_HEADER_LENGTH || length > originalIpPacket.length)
            throw new IllegalArgumentException("Invalid original IPv4 packet.");

        // The low nibble is the header length in 32-bit words, e.g. 5 gives 20 bytes.
        final int originalHeaderLength = (originalIpPacket[0] & 0x0f) * 4;
        if (originalHeaderLength < IPV4_HEADER_LENGTH || originalHeaderLength > length)
            throw new IllegalArgumentException("Invalid original IPv4 header.");

        // Quotes the IP header plus 8 bytes, less if truncated: a 20-byte header and length 100
        // give 28, so 56 bytes in all.
        final int quotedLength = Math.min(length, originalHeaderLength + UDP_HEADER_LENGTH);
        final int responseLength = IPV4_HEADER_LENGTH + ICMP_HEADER_LENGTH + quotedLength;
        final byte[] response = new byte[responseLength];
        final IPHeader ipHeader = new IPHeader(response, 0);
        ipHeader.Default();
        ipHeader.setIdentification(NEXT_IDENTIFICATION.getAndIncrement() & 0xffff);
        ipHeader.setProtocol((byte) 1);
        // Offsets 16 and 12 hold the original destination and source, so the reply goes back to
        // the sender.
        ipHeader.setSourceIP(CommonMethods.readInt(originalIpPacket, 16));
        ipHeader.setDestinationIP(CommonMethods.readInt(originalIpPacket, 12));
        ipHeader.setTotalLength(responseLength);

        // ICMP type 3 (destination unreachable), code 3 (port unreachable)
        response[20] = 3;
        response[21] = 3;
        System.arraycopy(originalIpPacket, 0, response, 28, quotedLength);
        // The checksum field is still zero in the new array when the ICMP checksum is taken; the
        // IP checksum follows once every header field is set.
        CommonMethods.writeShort(response, 22, CommonMethods.checksum(0L, response, 20, ICMP_HEADER_LENGTH + quotedLength));
        CommonMethods.ComputeIPChecksum(ipHeader);

        return response;
    }

    public static byte[] rejectionQuote(byte[] originalIpPacket, int length)
    {
        // Same bytes portUnreachable quotes, without its validation.
        return Arrays.copyOf(originalIpPacket, Math.min(length, (originalIpPacket[0] & 0x0f) * 4 + 8));
    }

    public static byte[] udpResponse(int remoteIp, short remotePort, int localIp, short localPort, byte[] payload)
    {
        if (payload == null || payload.length > MAX_IPV4_UDP_PAYLOAD)
            throw new IllegalArgumentException("Invalid UDP payload length.");

        final int responseLength = IPV4_HEADER_LENGTH + UDP_HEADER_LENGTH + payload.length;
        final byte[] response = new byte[responseLength];
        final IPHeader ipHeader = new IPHeader(response, 0);
        ipHeader.Default();
        ipHeader.setIdentification(NEXT_IDENTIFICATION.getAndIncrement() & 0xffff);
        ipHeader.setProtocol((byte) 17);
        // Source is the remote peer, so the packet reads as arriving from it.
        ipHeader.setSourceIP(remoteIp);
        ipHeader.setDestinationIP(localIp);
        ipHeader.setTotalLength(responseLength);

        final UDPHeader udpHeader = new UDPHeader(response, IPV4_HEADER_LENGTH);
        udpHeader.setSourcePort(remotePort);
        udpHeader.setDestinationPort(localPort);
        udpHeader.setTotalLength(UDP_HEADER_LENGTH + payload.length);
        System.arraycopy(payload, 0, response, IPV4_HEADER_LENGTH + UDP_HEADER_LENGTH, payload.length);

        // Runs last because the UDP checksum covers the copied payload.
        CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
        return response;
    }
}
