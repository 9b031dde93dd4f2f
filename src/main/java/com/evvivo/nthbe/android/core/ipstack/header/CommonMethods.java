package com.evvivo.nthbe.android.core.ipstack.header;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Byte-order helpers, IPv4 address conversions and the Internet checksums of the packet stack.
 * Addresses are ints in network order (the first octet in the high byte).
 */
public class CommonMethods {

    public static int ipStringToInt(String ip) {
        String[] parts = ip.split("\\.");
        return (Integer.parseInt(parts[0]) << 24) | (Integer.parseInt(parts[1]) << 16)
                | (Integer.parseInt(parts[2]) << 8) | Integer.parseInt(parts[3]);
    }

    public static String ipIntToString(int ip) {
        return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static Inet4Address ipIntToInet4Address(int ip) {
        byte[] address = new byte[4];
        writeInt(address, 0, ip);
        try {
            return (Inet4Address) InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * One's-complement sum of len bytes from offset, added to sum (a pseudo-header sum or 0), folded
     * and inverted: the value to store in a checksum field that is zero while it is computed.
     */
    public static short checksum(long sum, byte[] buf, int offset, int len) {
        sum += getsum(buf, offset, len);
        while ((sum >> 16) > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }

    private static long getsum(byte[] buf, int offset, int len) {
        long sum = 0;
        while (len > 1) {
            sum += readShort(buf, offset) & 0xFFFF;
            offset += 2;
            len -= 2;
        }
        if (len > 0) {
            sum += (buf[offset] & 0xFF) << 8;
        }
        return sum;
    }

    public static boolean ComputeIPChecksum(IPHeader ipHeader) {
        short oldCrc = ipHeader.getCrc();
        ipHeader.setCrc((short) 0);
        short newCrc = checksum(0, ipHeader.m_Data, ipHeader.m_Offset, ipHeader.getHeaderLength());
        ipHeader.setCrc(newCrc);
        return oldCrc == newCrc;
    }

    /** Sets the IP header checksum and the TCP checksum over the pseudo-header and the segment. */
    public static boolean ComputeTCPChecksum(IPHeader ipHeader, TCPHeader tcpHeader) {
        return computeTransportChecksum(ipHeader, tcpHeader, false);
    }

    /**
     * Sets the IP header checksum and the UDP checksum over the pseudo-header and the datagram. A
     * computed zero is sent as all ones, because zero means "no checksum" in UDP.
     */
    public static boolean ComputeUDPChecksum(IPHeader ipHeader, UDPHeader udpHeader) {
        return computeTransportChecksum(ipHeader, udpHeader, true);
    }

    private static boolean computeTransportChecksum(IPHeader ipHeader, TransportHeader header, boolean zeroAsOnes) {
        ComputeIPChecksum(ipHeader);
        int length = ipHeader.getDataLength();
        if (length < 0) {
            return false;
        }
        short oldCrc = header.getCrc();
        header.setCrc((short) 0);
        short newCrc = checksum(pseudoHeaderSum(ipHeader, length), header.m_Data, header.m_Offset, length);
        newCrc = zeroAsOnes && newCrc == 0 ? (short) 0xFFFF : newCrc;
        header.setCrc(newCrc);
        return oldCrc == newCrc;
    }

    private static long pseudoHeaderSum(IPHeader ipHeader, int length) {
        long sum = getsum(ipHeader.m_Data, ipHeader.m_Offset + 12, 8);
        sum += ipHeader.getProtocol() & 0xFF;
        sum += length;
        return sum;
    }
}
