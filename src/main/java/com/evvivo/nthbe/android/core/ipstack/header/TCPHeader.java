package com.evvivo.nthbe.android.core.ipstack.header;

/**
 * A view of the TCP header at m_Offset of m_Data (RFC 793); ports and checksum as in
 * TransportHeader.
 */
public class TCPHeader extends TransportHeader {

    static final int offset_lenres = 12;

    public TCPHeader(byte[] data, int offset) {
        super(data, offset, 16);
    }

    public int getHeaderLength() {
        return ((m_Data[m_Offset + offset_lenres] & 0xF0) >> 4) * 4;
    }

    /** Payload bytes of the segment: the IP data length less this header. */
    public int getDataSize(IPHeader ipHeader) {
        return ipHeader.getDataLength() - getHeaderLength();
    }
}
